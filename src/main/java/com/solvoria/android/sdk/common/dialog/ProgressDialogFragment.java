/*
 * Shows and hides a single indeterminate progress dialog through a FragmentManager, finding it by
 * the fixed TAG. The message and the cancelable flag are set at show time, and the message is read
 * back from the arguments when the dialog is built.
 */
package com.solvoria.android.sdk.common.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * 処理中に表示するモーダルなローディングダイアログです。タグで表示・消去します。
 */
public class ProgressDialogFragment extends DialogFragment {

    public static final String TAG = ProgressDialogFragment.class.getSimpleName();

    public static void showLoadingProgress(FragmentManager fragmentManager, String message, boolean cancelable) {
        // 表示中なら二重に表示しない
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return;
        }
        ProgressDialogFragment f = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        f.setArguments(args);
        f.setCancelable(cancelable);
        // commitAllowingStateLoss lets this run after onSaveInstanceState without throwing, though
        // the fragment may then be lost on restore.
        fragmentManager.beginTransaction().add(f, TAG).commitAllowingStateLoss();
    }

    public static void dismissLoadingProgress(FragmentManager fragmentManager) {
        Fragment f = fragmentManager.findFragmentByTag(TAG);
        // The instanceof check also covers a missing fragment (null), so dismissing when nothing
        // is shown does nothing.
        if (f instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) f).dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString("message"));
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
