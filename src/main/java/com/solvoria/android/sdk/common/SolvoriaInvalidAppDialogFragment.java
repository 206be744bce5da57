/*
 * Shows a one-button alert saying the app used for login is not the proper one and asking the user
 * to install the genuine app; OK only closes it, and TAG is the simple class name for use as a
 * fragment tag.
 */
package com.solvoria.android.sdk.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * SSOの連携先アプリが正しくない場合に表示するダイアログです。
 */
public class SolvoriaInvalidAppDialogFragment extends DialogFragment {

    static final String TAG = SolvoriaInvalidAppDialogFragment.class.getSimpleName();

    static SolvoriaInvalidAppDialogFragment getInstance() {
        return new SolvoriaInvalidAppDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("ログインに使用するアプリが正しくありません。正規のアプリをインストールしてください。")
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
