/*
 * Sends a click on the custom dialog's cancel button to the fragment's back-key handling, which
 * also clears the current user.
 */
package com.solvoria.android.sdk.common;

import android.view.View;

class BackKeyClickListener implements View.OnClickListener {

    final LoginDialogFragment fragment;

    BackKeyClickListener(LoginDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onPressedBackKey();
    }
}
