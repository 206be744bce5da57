/*
 * Supplies the fixed Japanese text shown when member registration fails.
 */
package com.solvoria.android.sdk.common.message;

/**
 * ユーザに表示するメッセージ。
 */
public final class Messages {

    private Messages() {
    }

    public static String getRegisterErrorMessage() {
        return "会員登録を完了できませんでした。もう一度お試しください。";
    }
}
