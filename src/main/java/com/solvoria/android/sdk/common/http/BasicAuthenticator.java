/*
 * Supplies one shared set of Basic credentials to java.net's authentication callback; setAuthorize
 * and the callback are synchronized, so a lookup sees a consistent user, password and realm.
 */
package com.solvoria.android.sdk.common.http;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Basic認証の資格情報を返す Authenticator。realm が null の場合はどの realm にも応答します。
 */
class BasicAuthenticator extends Authenticator {

    private String mUserName;

    private String mPassword;

    private String mRealm;

    BasicAuthenticator() {
    }

    synchronized void setAuthorize(String userName, String password, String realm) {
        mUserName = userName;
        mPassword = password;
        mRealm = realm;
    }

    @Override
    protected synchronized PasswordAuthentication getPasswordAuthentication() {
        // Until both user and password are set it returns null, so no credentials are offered.
        if (mUserName == null || mPassword == null) {
            return null;
        }
        // For Basic auth the requesting prompt is the realm, so a set realm must match it exactly.
        if (mRealm != null && !mRealm.equals(getRequestingPrompt())) {
            return null;
        }
        return new PasswordAuthentication(mUserName, mPassword.toCharArray());
    }
}
