/*
 * A static facade that hands every call to CampCvTrackingProc. The launch and send methods each
 * start a new thread per call, so they return at once, give the caller no result or exception, and
 * two quick calls may run in either order. The query, advertising and config methods run on the
 * caller's thread. Because setConfigData finishes before it returns, calling it before a send call
 * means it has already run when that send's thread starts.
 */
package jp.co.cyberagent.camp.tracking;

import android.content.Context;

import java.util.Map;

public final class CampCvTracking {

    /**
     * A private constructor stops instantiation, since every member is static.
     */
    private CampCvTracking() {
    }

    public static String getAplIdQuery(Context context) {
        return CampCvTrackingProc.getAplIdQuery(context);
    }

    public static final void launchBrowserForCvTracking(final Context context) {
        // A fresh thread is made on every call and never joined or pooled, so many rapid calls
        // create as many threads.
        new Thread(new Runnable() {
            public void run() {
                CampCvTrackingProc.launchBrowserForCvTracking(context);
            }
        }).start();
    }

    public static final void launchBrowserForLtvTracking(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                CampCvTrackingProc.launchBrowserForLtvTracking(context);
            }
        }).start();
    }

    public static final void launchBrowserForSendAction(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                // Passing null options makes this the same path as the WithOptions variant without
                // extra parameters.
                CampCvTrackingProc.launchBrowserForSendAction(context, null);
            }
        }).start();
    }

    public static final void launchBrowserForSendActionWithOptions(final Context context, final Map<String, String> options) {
        new Thread(new Runnable() {
            public void run() {
                CampCvTrackingProc.launchBrowserForSendAction(context, options);
            }
        }).start();
    }

    public static final void sendConversion(final Context context, final int cvid) {
        new Thread(new Runnable() {
            public void run() {
                CampCvTrackingProc.sendConversion(context, cvid);
            }
        }).start();
    }

    public static final void sendConversionForFirstLaunch(final Context context, final int cvid) {
        new Thread(new Runnable() {
            public void run() {
                CampCvTrackingProc.sendConversionForFirstLaunch(context, cvid);
            }
        }).start();
    }

    public static final void sendConversionForFirstLaunchWithOptions(final Context context, final int cvid, final Map<String, String> options) {
        new Thread(new Runnable() {
            public void run() {
                CampCvTrackingProc.sendConversionForFirstLaunchWithOptions(context, cvid, options);
            }
        }).start();
    }

    public static final void sendConversionWithOptions(final Context context, final int cvid, final Map<String, String> options) {
        new Thread(new Runnable() {
            public void run() {
                CampCvTrackingProc.sendConversionWithOptions(context, cvid, options);
            }
        }).start();
    }

    public static final void setAdvertisingEnabled(Context context, boolean isAdvertisingEnabled) {
        CampCvTrackingProc.setAdvertisingEnabled(context, isAdvertisingEnabled);
    }

    /**
     * This runs synchronously and returns the delegate's boolean as is, unlike the threaded send
     * methods, which return nothing.
     */
    public static boolean setConfigData(Context context, String aplid, String atuid, String u1, String u2) {
        return CampCvTrackingProc.setConfigData(context, aplid, atuid, u1, u2);
    }
}
