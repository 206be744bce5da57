/*
 * Stand-in for the ad-conversion service's client (the implementation behind CampCvTracking), whose
 * service is not served here. It keeps the config in private storage, sends conversions by HTTP GET
 * and opens the tracking pages in the browser, at the TRACKING_URL of the asset camp.properties.
 */
package jp.co.cyberagent.camp.tracking;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

final class CampCvTrackingProc {

    private static final String SETTINGS_FILE = "camp.properties";
    private static final String KEY_TRACKING_URL = "TRACKING_URL";

    private static final String PREFS_NAME = "camp_cv_tracking";
    private static final String KEY_APLID = "aplid";
    private static final String KEY_ATUID = "atuid";
    private static final String KEY_U1 = "u1";
    private static final String KEY_U2 = "u2";
    private static final String KEY_ADVERTISING_ENABLED = "advertising_enabled";
    private static final String KEY_FIRST_LAUNCH_SENT = "first_launch_sent";

    private static final String PATH_CV = "cv";
    private static final String PATH_LTV = "ltv";
    private static final String PATH_ACTION = "action";

    private static final int TIMEOUT_MILLIS = 10000;

    private static String _trackingUrl = null;

    private CampCvTrackingProc() {
    }

    static boolean setConfigData(Context context, String aplid, String atuid, String u1, String u2) {
        if (aplid == null || aplid.length() == 0) {
            return false;
        }
        return prefs(context).edit()
                .putString(KEY_APLID, aplid)
                .putString(KEY_ATUID, atuid)
                .putString(KEY_U1, u1)
                .putString(KEY_U2, u2)
                .commit();
    }

    static String getAplIdQuery(Context context) {
        String aplid = prefs(context).getString(KEY_APLID, null);
        if (aplid == null) {
            return null;
        }
        return KEY_APLID + "=" + encode(aplid);
    }

    static void setAdvertisingEnabled(Context context, boolean isAdvertisingEnabled) {
        prefs(context).edit().putBoolean(KEY_ADVERTISING_ENABLED, isAdvertisingEnabled).commit();
    }

    static void sendConversion(Context context, int cvid) {
        sendConversionWithOptions(context, cvid, null);
    }

    static void sendConversionWithOptions(Context context, int cvid, Map<String, String> options) {
        send(context, cvid, options);
    }

    static void sendConversionForFirstLaunch(Context context, int cvid) {
        sendConversionForFirstLaunchWithOptions(context, cvid, null);
    }

    static synchronized void sendConversionForFirstLaunchWithOptions(Context context, int cvid, Map<String, String> options) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_FIRST_LAUNCH_SENT, false)) {
            return;
        }
        if (send(context, cvid, options)) {
            prefs.edit().putBoolean(KEY_FIRST_LAUNCH_SENT, true).commit();
        }
    }

    static void launchBrowserForCvTracking(Context context) {
        launchBrowser(context, PATH_CV, null);
    }

    static void launchBrowserForLtvTracking(Context context) {
        launchBrowser(context, PATH_LTV, null);
    }

    static void launchBrowserForSendAction(Context context, Map<String, String> options) {
        launchBrowser(context, PATH_ACTION, options);
    }

    private static boolean send(Context context, int cvid, Map<String, String> options) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("cvid", String.valueOf(cvid));
        String query = buildQuery(context, params, options, true);
        String trackingUrl = getTrackingUrl(context);
        if (query == null || trackingUrl == null) {
            return false;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(trackingUrl + PATH_CV + "?" + query).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            if (status >= 400) {
                return false;
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            while (in.read(buffer) != -1) {
                // drain the reply
            }
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void launchBrowser(Context context, String path, Map<String, String> options) {
        String query = buildQuery(context, new LinkedHashMap<String, String>(), options, false);
        String trackingUrl = getTrackingUrl(context);
        if (query == null || trackingUrl == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(trackingUrl + path + "?" + query));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no browser on the device
        }
    }

    /**
     * The given parameters, the stored config and the options as a query; null while no aplid is
     * stored.
     */
    private static String buildQuery(Context context, Map<String, String> params, Map<String, String> options,
            boolean withAdvertising) {
        SharedPreferences prefs = prefs(context);
        String aplid = prefs.getString(KEY_APLID, null);
        if (aplid == null) {
            return null;
        }
        params.put(KEY_APLID, aplid);
        params.put(KEY_ATUID, prefs.getString(KEY_ATUID, null));
        params.put(KEY_U1, prefs.getString(KEY_U1, null));
        params.put(KEY_U2, prefs.getString(KEY_U2, null));
        if (withAdvertising) {
            params.put(KEY_ADVERTISING_ENABLED, prefs.getBoolean(KEY_ADVERTISING_ENABLED, true) ? "1" : "0");
        }
        if (options != null) {
            params.putAll(options);
        }

        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return query.toString();
    }

    private static synchronized String getTrackingUrl(Context context) {
        if (_trackingUrl == null) {
            InputStream in = null;
            try {
                in = context.getAssets().open(SETTINGS_FILE);
                Properties settings = new Properties();
                settings.load(in);
                _trackingUrl = settings.getProperty(KEY_TRACKING_URL);
            } catch (IOException e) {
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return _trackingUrl;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
