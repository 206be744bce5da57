/*
 * Shows a short toast with the given text and does nothing when the context is null.
 */
package com.solvoria.android.sdk.common.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static final void showToast(Context context, String text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
