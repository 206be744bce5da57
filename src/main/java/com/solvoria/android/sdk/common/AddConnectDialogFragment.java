/*
 * Builds the account-linking dialog, which reuses all of LoginDialogFragment's handling. Its
 * arguments carry the start URL, the id of the callback that gets the result, and an optional
 * custom layout.
 */
package com.solvoria.android.sdk.common;

import android.os.Bundle;

import com.solvoria.android.sdk.common.dialog.CustomWebDialog;

/**
 * 別のアカウントを連携するダイアログです。連携画面を開始URLとしてログインと同じ手順で処理します。
 */
public class AddConnectDialogFragment extends LoginDialogFragment {

    static AddConnectDialogFragment newInstance(String startUrl, long callbackId, CustomWebDialog customDialog) {
        AddConnectDialogFragment f = new AddConnectDialogFragment();
        Bundle b = new Bundle();
        b.putString("start_url", startUrl);
        b.putLong("callback_id", callbackId);
        b.putParcelable("custom_dialog", customDialog);
        f.setArguments(b);
        return f;
    }
}
