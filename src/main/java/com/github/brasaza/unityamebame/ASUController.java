/*
 * Turns Unity requests into Solvoria OAuth calls and reports each outcome back to Unity as one
 * string message. Login, logout-and-login, logout and user lookups each pass an anonymous
 * Solvoria.Callback. Its success and failure branches build a result with ASUStructs and hand it
 * to Callback, which prefixes the caller's callToken so Unity can match the reply to its request.
 * Only getCurrentAccount answers synchronously with a return value. The login and logout calls
 * give UnityPlayer.currentActivity to the SDK.
 */
package com.github.brasaza.unityamebame;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.dto.AmebaUser;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

/**
 * Controller forwarding login, logout and user requests to the Solvoria SDK
 */
public class ASUController {

    /**
     * Forwards a callback to the UnitySendMessage method to send a message.
     * @param callToken call token
     * @param callback callback data.
     */
    static void Callback(String callToken, String callback) {
        // Builds "token,callback": ("7", "ok") gives "7,ok", a null callback leaves just "7", and
        // a null token gives a leading comma, such as ",ok", or ",null" when both are null.
        String r;
        if (callToken != null) {
            r = callToken;
            if (callback != null)
                r += ("," + callback);
        } else {
            r = "," + callback; 
        }
        // Sent to the _OnCallback method of the AmebaSocial object through Unity's
        // UnitySendMessage.
        UnityPlayer.UnitySendMessage("AmebaSocial", "_OnCallback", r);
    }


    /**
     * Login with the supplied parameters.
     * @param callToken call token 
     * @param parameters Login parameters.
     */
    public void login(final String callToken, String parameters) {
        ASUDebug.d("ASUController", "ASUController::ASFoundationLoginWithParameters():" 
            + callToken + "," + parameters);
        // The parameter string is parsed into a map before the SDK call and attached with
        // addParameter.
        HashMap<String, String> params = ASUStructs.createLoginParameter(parameters);
        Solvoria.Callback<Void> callback = new Solvoria.Callback<Void>() {
            // 成功時のコールバック。
            public void onSuccess(Void _void) {
                ASUDebug.d("ASUController", "ASUController::login() Success.");
                // Both branches reply with the same callToken. createLoginResult with no argument
                // builds the success result, and with the exception it builds the failure result.
                ASUController.Callback(callToken, ASUStructs.createLoginResult());
            }

            // 失敗時のコールバック。
            public void onFailure(SolvoriaException exception) {
                ASUDebug.d("ASUController", "ASUController::login() Failure.");
                ASUController.Callback(callToken, ASUStructs.createLoginResult(exception));
            }
        };
        Solvoria.oAuth().withActivity(UnityPlayer.currentActivity).addParameter(params).login(callback);
    }

    /**
     * Logs out current user and logs in again with the supplied parameters
     */
    public void logoutAndLogin(final String callToken, String parameters) {
        ASUDebug.d("ASUController", "ASUController::ASFoundationLogoutAndLoginWithParameters():" 
            + callToken + "," + parameters);
        HashMap<String, String> params = ASUStructs.createLoginParameter(parameters);
        Solvoria.Callback<Void> callback = new Solvoria.Callback<Void>() {
            // 成功時のコールバック。
            public void onSuccess(Void _void) {
                ASUDebug.d("ASUController", "ASUController::logoutAndLogin() Success.");
                ASUController.Callback(callToken, ASUStructs.createLoginResult());
            }

            // 失敗時のコールバック。
            public void onFailure(SolvoriaException exception) {
                ASUDebug.d("ASUController", "ASUController::logoutAndLogin() Failure.");
                ASUController.Callback(callToken, ASUStructs.createLoginResult(exception));
            }
        };
        // Clears the web view cache and the account-domain cookies before the SDK request, which
        // is built with withLogout added to the login chain.
        ASUStructs.removeWebViewCache();
        ASUStructs.removeAccountDomainCookies();
        Solvoria.oAuth().withActivity(UnityPlayer.currentActivity).addParameter(params).withLogout().login(callback);
    }

    /**
     * Logs out current user
     */
    public void logout(final String callToken) {
        ASUDebug.d("ASUController", "ASUController::logout():" + callToken);
        Solvoria.Callback<Void> callback = new Solvoria.Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                ASUDebug.d("ASUController", "ASUController::logout() Success.");
                // 成功時の処理
                ASUStructs.removeWebViewCache();
                ASUStructs.removeAccountDomainCookies();
                ASUController.Callback(callToken, ASUStructs.createLogoutResult());
            }

            @Override
            public void onFailure(SolvoriaException e) {
                ASUDebug.d("ASUController", "ASUController::logout() Failure.");
                // 失敗時の処理
                ASUStructs.removeWebViewCache();
                ASUStructs.removeAccountDomainCookies();
                ASUController.Callback(callToken, ASUStructs.createLogoutResult(e));
            }
        };
        Solvoria.oAuth().withActivity(UnityPlayer.currentActivity).logout(callback);
    }

    /**
     * Gets current account
     * @return {@link String} describing the current account
     */
    public String getCurrentAccount() {
        ASUDebug.d("ASUController", "ASUController::getCurrentAccount()");
        // Synchronous: returns whatever ASUStructs.createAccount builds, with no SDK callback and
        // no Unity message.
        return ASUStructs.createAccount();        
    }

    /**
     * Gets current AmebaUser
     */
    public void getAmebaUser(final String callToken) {
        ASUDebug.d("ASUController", "ASUController::getAmebaUser():" + callToken);
        Solvoria.Callback<AmebaUser> callback = new Solvoria.Callback<AmebaUser>() {
            @Override
            public void onSuccess(AmebaUser amebaUser) {
                ASUDebug.d("ASUController", "ASUController::getAmebaUser() Success.");
                // 成功時の処理
                ASUController.Callback(callToken, ASUStructs.createAmebaUserResult(amebaUser));
            }

            @Override
            public void onFailure(SolvoriaException e) {
                ASUDebug.d("ASUController", "ASUController::getAmebaUser() Failure.");
                // 失敗時の処理
                ASUController.Callback(callToken, ASUStructs.createAmebaUserResult(e));
            }
        };
        // Unlike the login and logout calls, graphMe is not given an activity.
        Solvoria.oAuth().graphMe(callback);
    }

}
