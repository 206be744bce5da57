/*
 * Supplies the fixed user-facing texts for purchase errors, one method per case. Only
 * registGoogleFailure carries a placeholder, filled through MessageFormat.
 */
package com.solvoria.android.sdk.purchase.res;

/**
 * Messages shown to the user. They are java.text.MessageFormat patterns.
 */
public final class RString {

    private RString() {
    }

    public static String maintenanceFailure() {
        return "ただいまメンテナンス中です。しばらくしてから再度お試しください。";
    }

    public static String registFailureAgeLimit() {
        return "年齢制限により購入できません。";
    }

    public static String registFailureAccountInvalid() {
        return "ご利用のアカウントでは購入できません。";
    }

    public static String registFailure() {
        return "購入の登録に失敗しました。しばらくしてから再度お試しください。";
    }

    /** {0}: the result of Google Play. */
    public static String registGoogleFailure() {
        // Formatting with the argument R replaces {0}, so the message ends in (R).
        return "Google Playでの購入に失敗しました。({0})";
    }

    public static String settlementFailure() {
        return "購入の精算に失敗しました。しばらくしてから再度お試しください。";
    }
}
