/*
 * Shows a one-button alert whose message travels in the fragment arguments, so the text survives
 * the fragment being recreated; showAlertDialog builds and adds it, and onCreateDialog reads the
 * message back.
 */
package com.solvoria.android.sdk.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * An alert with a message and an OK button.
 */
public class PurchaseAlertDialogFragment extends DialogFragment {

    /**
     * The fragment is added under this tag.
     */
    public static final String TAG = PurchaseAlertDialogFragment.class.getSimpleName();

    private static final String ARG_MESSAGE = "message";

    static void showAlertDialog(FragmentManager fm, String message) {
        PurchaseAlertDialogFragment f = new PurchaseAlertDialogFragment();
        Bundle b = new Bundle();
        b.putString(ARG_MESSAGE, message);
        f.setArguments(b);
        // Results may arrive after the activity saved its state.
        fm.beginTransaction().add(f, TAG).commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With a null listener, OK only dismisses the dialog.
        return new AlertDialog.Builder(getActivity()).setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
