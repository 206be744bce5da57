package com.github.brasaza.unityamebame;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

/**
 * Unity activity which inherits from Unity default activity
 *
 * Note this is the same as UnityPlayerNativeActivity but initializes the
 * bindings when onCreate is called and finalizes them when onDestroy is called.
 */
public class ASUActivity extends UnityPlayerNativeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the activity is set up before the bindings use it.
        ASUBindings.getInstance().ASUInitializeImmediately();
    }

    @Override
    public void onDestroy() {
        // Tears down before super.onDestroy, in the reverse order of onCreate.
        ASUBindings.getInstance().ASUFinalizeImmediately();
        super.onDestroy();
    }
}
