package com.solvoria.android.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.solvoria.android.sdk.common.dto.AmebaUser;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.SolvoriaHttpException;
import com.solvoria.android.sdk.common.exception.UnauthorizedException;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;
import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.ToastUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;

/**
 * The SDK's facade and singleton: settings, the signed-in user's token and id, the callback
 * registry, the sign-in dialogs and the internal API.
 */
public class Solvoria {

    static final String TAG = Solvoria.class.getSimpleName();

    private static final String SDK_VERSION = "1.0.0";

    private static Solvoria sInstance;

    /** The one callback registry of the SDK (SolvoriaAdapter uses it too). */
    private static final Map<Long, Callback<?>> sCallbacks = new HashMap<Long, Callback<?>>();
    private static long sLastCallbackId;

    private final Context mContext;
    private final String mClientId;
    private final String mScope;
    private final String mAppId;
    private final AuthDialogLogic mAuthLogic;
    private final InternalApi mInternalApi;
    private OAuthToken mOAuthToken;
    private String mLoginUserId;
    private final List<FragmentActivity> mDialogHosts = new ArrayList<FragmentActivity>();

    public interface Callback<T> {
        void onSuccess(T result);

        void onFailure(SolvoriaException e);
    }

    private Solvoria(Context context) {
        mContext = context.getApplicationContext();
        mClientId = Config.CLIENT_ID;
        mScope = Config.SCOPE;
        mAppId = Config.APP_ID;
        mAuthLogic = new AuthDialogLogic(mContext);
        mInternalApi = new InternalApi(this);
    }

    /**
     * Registers a properties text as the bundle baseName (read later by Config and Constants).
     */
    public static void addPropertyBundle(String baseName, String text) {
        try {
            ResourceBundleLoader.register(baseName, new PropertyResourceBundle(new StringReader(text)));
        } catch (IOException e) {
            AmLog.e(TAG, "addPropertyBundle failure : " + baseName, e);
        }
    }

    /**
     * Creates the SDK once; later calls return the same instance.
     */
    public static synchronized Solvoria create(Context context) {
        if (sInstance == null) {
            Solvoria solvoria = new Solvoria(context);
            sInstance = solvoria;
            solvoria.mOAuthToken = solvoria.mAuthLogic.loadOAuthToken(solvoria);
            solvoria.mLoginUserId = solvoria.mAuthLogic.loadLoginUserId(solvoria);
            KpiTracker.open(solvoria.mContext, solvoria);
        }
        return sInstance;
    }

    public static synchronized Solvoria getInstance() {
        return sInstance;
    }

    public static Solvoria oAuth() {
        return getInstance();
    }

    public static synchronized void destroy() {
        if (sInstance != null) {
            KpiTracker.close();
            sInstance = null;
        }
    }

    static InternalApi internalApi() {
        Solvoria solvoria = getInstance();
        return solvoria == null ? null : solvoria.mInternalApi;
    }

    /**
     * Returns null while the "solvoria" bundle is not registered, so that Config is not
     * initialised without its settings.
     */
    public static String getUserAgent() {
        if (ResourceBundleLoader.load("solvoria") == null) {
            return null;
        }
        return Config.USER_AGENT + " SolvoriaSDK/" + SDK_VERSION;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    static void showToast(final String text) {
        Solvoria solvoria = getInstance();
        final Context context = solvoria == null ? null : solvoria.mContext;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(context, text);
            }
        });
    }

    Context getContext() {
        return mContext;
    }

    AuthDialogLogic authLogic() {
        return mAuthLogic;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getScope() {
        return mScope;
    }

    public OAuthToken getOAuthToken() {
        return mOAuthToken;
    }

    public String getLoginUserId() {
        return mLoginUserId;
    }

    void setOAuthToken(OAuthToken token) {
        mOAuthToken = token;
        mAuthLogic.storeOAuthToken(this, token);
    }

    void setLoginUserId(String userId) {
        mLoginUserId = userId;
        mAuthLogic.saveLoginUserId(this, userId);
    }

    void deleteOAuthToken() {
        mOAuthToken = null;
        mAuthLogic.storeOAuthToken(this, null);
    }

    /**
     * Forgets the signed-in user: token, user id, their files, the cookies and the session.
     */
    void deleteCurrentUser() {
        mOAuthToken = null;
        mLoginUserId = null;
        mAuthLogic.clearAuthData(this);
    }

    /**
     * The signed-in user's profile (graph/me). Without a sign-in, or on an error, onFailure.
     */
    public void graphMe(final Callback<AmebaUser> callback) {
        if (mOAuthToken == null) {
            callback.onFailure(new UnauthorizedException("Not signed in."));
            return;
        }
        mInternalApi.graphMeByAmebaUser(new AsyncResponseListener<AmebaUser>() {
            @Override
            public void onSuccess(AmebaUser result, Response response) {
                if (result == null) {
                    callback.onFailure(new UnauthorizedException("graph/me response is null!"));
                } else {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(HttpRequestException e) {
                callback.onFailure(new SolvoriaHttpException(e));
            }
        });
    }

    long registCallback(Callback<?> callback) {
        return putCallback(callback);
    }

    void notifyCallbackSuccess(long callbackId, Object result) {
        deliverSuccess(callbackId, result);
    }

    void notifyCallbackFailure(long callbackId, SolvoriaException e) {
        deliverFailure(callbackId, e);
    }

    /**
     * Registry access that needs no instance (SolvoriaAdapter, and callbacks that arrive after
     * destroy). Each id is delivered once, then forgotten; an unknown id is ignored.
     */
    static long putCallback(Callback<?> callback) {
        synchronized (sCallbacks) {
            long callbackId = ++sLastCallbackId;
            sCallbacks.put(callbackId, callback);
            return callbackId;
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    static void deliverSuccess(long callbackId, Object result) {
        Callback callback = removeCallback(callbackId);
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    static void deliverFailure(long callbackId, SolvoriaException e) {
        Callback<?> callback = removeCallback(callbackId);
        if (callback != null) {
            callback.onFailure(e);
        }
    }

    private static Callback<?> removeCallback(long callbackId) {
        synchronized (sCallbacks) {
            return sCallbacks.remove(callbackId);
        }
    }

    /**
     * A sign-in host activity registers itself here; several may be open at once (main thread).
     */
    void setDialogHost(FragmentActivity host) {
        mDialogHosts.add(host);
    }

    void removeDialogHost(FragmentActivity host) {
        mDialogHosts.remove(host);
    }

    /**
     * Called when an SDK dialog closes: each sign-in host activity finishes once no dialog is left
     * under its "dialog_tag". Checked in a later main-thread turn, after the removal of the
     * dismissed dialog has been carried out.
     */
    void notifyDialogDismiss() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (FragmentActivity host : new ArrayList<FragmentActivity>(mDialogHosts)) {
                    if (host.isFinishing()) {
                        continue;
                    }
                    Fragment fragment = host.getSupportFragmentManager().findFragmentByTag("dialog_tag");
                    if (fragment == null || fragment.isRemoving()) {
                        mDialogHosts.remove(host);
                        host.finish();
                    }
                }
            }
        });
    }

    public ActivityRequest withActivity(Activity activity) {
        return new ActivityRequest(activity);
    }

    /**
     * A sign-in or sign-out asked for from an activity. Dialogs need a support FragmentManager:
     * when the activity has none, SolvoriaAuthActivity hosts the dialog.
     */
    public class ActivityRequest {

        private final Activity mActivity;
        private HashMap<String, String> mParams;
        private boolean mWithLogout;

        ActivityRequest(Activity activity) {
            mActivity = activity;
        }

        public ActivityRequest addParameter(HashMap<String, String> params) {
            if (params != null) {
                if (mParams == null) {
                    mParams = new HashMap<String, String>();
                }
                mParams.putAll(params);
            }
            return this;
        }

        public ActivityRequest withLogout() {
            mWithLogout = true;
            return this;
        }

        public void login(Callback<Void> callback) {
            long callbackId = registCallback(callback);
            if (mActivity instanceof FragmentActivity) {
                mAuthLogic.showLogin(Solvoria.this, 0, ((FragmentActivity) mActivity).getSupportFragmentManager(),
                        callbackId, null, mParams, mWithLogout, false);
            } else {
                SolvoriaAuthActivity.start(mActivity, callbackId, mParams, mWithLogout);
            }
        }

        /**
         * Logs out in a hidden WebView; no dialog is needed.
         */
        public void logout(Callback<Void> callback) {
            long callbackId = registCallback(callback);
            mAuthLogic.logout(Solvoria.this, true, callbackId);
        }
    }
}
