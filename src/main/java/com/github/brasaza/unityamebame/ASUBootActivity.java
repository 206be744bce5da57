package com.github.brasaza.unityamebame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class ASUBootActivity extends Activity {
    public static final String startupClassName = "com.github.brasaza.unityamebame.ASUActivity";

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        // finish() in the finally block closes this boot activity whether or not the launch
        // succeeds.
        super.onCreate(savedInstanceState);

        try {
            // Get the activity we have to start
            Class<?> activity = getStartupClass(this);

                // Start the activity
            Intent i = new Intent (this, activity);
            // Extras and data are copied so the started activity sees the same launch intent
            // content.
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Pass on all the extras from the bootstrap activity
            Bundle extras = getIntent().getExtras ();
            if (extras != null) {
                i.putExtras(extras);
            }
            // Also pass any data that should be opened.
            Uri data = getIntent().getData();
            if (data != null) {
                i.setData(data);
            }

            // Process launcher activity settings
            ASUStructs.processLauncherActivity(this);
                
            // Launcher settings are processed before the real activity starts.
            startActivity (i);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            finish();
        }
    }


        /**
         * Find the activity that we have to start.
         *
         * This will return first redirected activity if there is one, otherwise starts {@link ASUActivity}.
         *
         * @param a Activity to check for redirection.
         * @return {@link Class} for the activity to start on
         */
    public static Class<?> getStartupClass(Activity a) {
        // A redirect class takes priority. Otherwise ASUActivity is loaded by name, and the result
        // is null if that lookup fails too.
        Class<?> cls = ASUStructs.getRedirectClass(a);

        if (cls == null) {
            try {
                    cls = Class.forName(startupClassName);
            }
            catch (Exception ex) {}
        }

        return cls;
    }
}
