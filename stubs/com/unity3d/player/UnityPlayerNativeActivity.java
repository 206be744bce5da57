/*
 * Stand-in for the Unity engine class com.unity3d.player.UnityPlayerNativeActivity (Unity is the
 * host that loads this plug-in and is not served here). It only makes itself the current activity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
