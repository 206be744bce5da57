/*
 * Bridges calls from Unity C# to the Solvoria SDK through one shared instance, which owns an
 * ASUController for login, logout and user requests and an ASUPurchase for purchases. Most public
 * entry points post their work to the UI thread with runOnUiThread and return at once. The
 * matching *Immediately methods do the work on the calling thread and, for login, logout, purchase
 * and user requests, initialize first when needed. Initialization registers .properties assets
 * with Solvoria, creates the SDK and then the purchase object, and finalizing undoes this. The
 * account and user-agent getters can block a background caller for up to a second while the UI
 * thread fetches the value into a one-shot field.
 */
package com.github.brasaza.unityamebame;

import android.content.res.AssetManager;
import android.os.Looper;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.Config;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.PropertyResourceBundle;

/**
 * This class has all of the bindings to the Unity C# interface. It also provides
 * access to the Solvoria SDK. 
 */
public class ASUBindings {

    /**
     * Both helpers are built here, so _controller and _purchase are non-null from construction on;
     * SDK setup waits for ASUInitializeImmediately.
     */
    public ASUBindings() {
        // create controller
        _controller = new ASUController();
        _purchase = new ASUPurchase();
    }

    private static volatile ASUBindings instance = null;

    /**
     * Creates the shared instance lazily; the static synchronized lock makes concurrent first
     * calls from Unity and the UI thread receive the same object.
     */
    public synchronized static ASUBindings getInstance() {
        if (instance==null)
            instance = new ASUBindings();
        return instance;
    }

    /**
     * Static and set only when Solvoria.create returns non-null. Finalizing does not clear it, so
     * it keeps the last id.
     */
    private static volatile String _appId = null;

    /**
     * True from ASUInitializeImmediately until ASUFinalizeImmediately. The login, logout, purchase
     * and user *Immediately methods check it to decide whether to initialize first, and the Fast
     * getters check it to decide whether to skip the UI-thread hop.
     */
    private volatile boolean _initialized = false;

    private volatile ASUController _controller = null;

    private volatile ASUPurchase _purchase = null;

    // Results handed over from the UI thread to the waiting caller.
    private volatile String _currentAccount = null;
    /**
     * Like _currentAccount, this holds "" rather than null once the UI-thread task has run, so
     * null means no result yet. The matching Cached getter clears it after reading.
     */
    private volatile String _userAgent = null;

    /**
     * Set the debug state.
     */
    public synchronized void ASUSetDebug(boolean flag) {
        // Writes a static field of ASUDebug, so the value is shared by the whole process rather
        // than held by this instance.
        ASUDebug.DEBUG = flag;
    }

    /**
     * Add a resource property bundle with the supplied base name and properties 
     * content.
     * 
     * @param baseName Property file base name (omitting .properties extension)
     * @param properties Contents of the property file to be added.
     */
    public synchronized void ASUPreparePropertyResourceBundle(String baseName, String properties) {
        ASUDebug.d("ASUBindings", "ASUBindings::ASUPreparePropertyResourceBundle():" + baseName);
        // Performs the same registration as _ReadProperty, but the text comes from the caller
        // instead of an asset.
        Solvoria.addPropertyBundle(baseName, properties);
    }

    /**
     * Returns before any initialization has happened; the work runs later on the UI thread, where
     * it is skipped if the instance is already initialized.
     */
    public void ASUInitialize() {
        ASUDebug.d("ASUBindings", "ASUBindings::ASUInitialize()");
        // Execute on main thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ASUInitializeImmediately();
            }
        });
    }

    /**
     * Reads the asset baseName.properties and registers it under rmName, or under baseName when
     * rmName is null. Any failure, such as a missing asset, is logged and gives null, so callers
     * can chain fallbacks. Example: ("solvoriaConfig", "solvoriaConfig_staging") registers the
     * generic file under the staging name.
     */
    static String _ReadProperty(String baseName, String rmName) {
        String text = null;
        try {
            // Read Resource.
            AssetManager assetManager = UnityPlayer.currentActivity.getAssets();
            InputStream is = assetManager.open(baseName + ".properties");
            byte[] buf;
            try {
                buf = new byte[is.available()];
                is.read(buf);
            } finally {
                // close runs in finally, so the stream is released even when read throws; that
                // exception then reaches the outer catch.
                is.close();
            }
            // Decodes the bytes with the platform default charset.
            text = new String(buf);
            // Add PropertyBundle.
            Solvoria.addPropertyBundle(rmName == null ? baseName : rmName, text);
        } catch (Exception e) {
            ASUDebug.e("ASUBindings", "ASUBindings::ASUInitialize():" + e.toString());
            // Clears text even when reading succeeded, so a failure in addPropertyBundle after the
            // read also returns null.
            text = null;
        }
        return text;
    }

    /**
     * Parses properties text into a bundle after encoding it to UTF-8 bytes. Null text, or any
     * parse failure, gives null rather than an exception.
     */
    static PropertyResourceBundle _GetBundle(String text) {
        PropertyResourceBundle bundle = null;
        if (text != null) {
            try {
                bundle = new PropertyResourceBundle(new ByteArrayInputStream(text.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
            } catch (IOException e) {
            }
        }
        return bundle;
    }

    /**
     * Returns the trimmed MODE value, or null. A missing key makes getString throw, and the catch
     * turns that into null. Example: the line "MODE = staging " gives "staging", and
     * ASUInitializeImmediately then looks for solvoriaConfig_staging.properties.
     */
    static String _GetModeFromSolvoria(String text) {
        String mode = null;
        PropertyResourceBundle bundle = _GetBundle(text);
        if (bundle != null) {
            try {
                mode = bundle.getString("MODE");
                if (mode != null) {
                    mode = mode.trim();
                }
            } catch (Exception e) {
            }
        }
        return mode;
    }

    /**
     * Config lookup order: solvoria.properties gives MODE. Then solvoriaConfig_<MODE>.properties is
     * tried, otherwise solvoriaConfig.properties registered as solvoriaConfig_<MODE>. With no MODE
     * or neither file, every per-mode file that exists is registered.
     */
    public synchronized void ASUInitializeImmediately() {
        if (_initialized == false) {
            // The flag is set before any asset or SDK work, so it stays true even if a later step
            // throws; only ASUFinalizeImmediately clears it.
            _initialized = true;
            // Read SolvoriaConfig.
            boolean isReadLoaded = false;
            // Registers solvoria.properties under its own name. If that asset is absent, text and
            // mode are null and control skips straight to the all-modes branch below.
            String text = _ReadProperty("solvoria", null);
            String mode = _GetModeFromSolvoria(text);
            if (mode != null) {
                // Read SolvoriaConfig_$(MODE)
                text = _ReadProperty("solvoriaConfig_" + mode, null);
                if (text != null) {
                    isReadLoaded = true;
                }
                if (isReadLoaded == false) {
                    // Read SolvoriaConfig
                    text = _ReadProperty("solvoriaConfig", "solvoriaConfig_" + mode);
                    if (text != null) {
                        isReadLoaded = true;
                    }
                }
            }
            // This branch is also reached when MODE is set but neither file exists. Each missing
            // asset here is only logged and skipped, so any subset of the four may end up
            // registered.
            if (isReadLoaded == false) {
                _ReadProperty("solvoriaConfig_dev", null);
                _ReadProperty("solvoriaConfig_product", null);
                _ReadProperty("solvoriaConfig_sandbox", null);
                _ReadProperty("solvoriaConfig_staging", null);
            }
            // Solvoria Create.
            Solvoria solvoria = Solvoria.create(UnityPlayer.currentActivity.getApplicationContext());
            if (solvoria != null) {
                _appId = solvoria.getAppId();
            }
            ASUDebug.d("ASUBindings", "ASUBindings::ASUInitializeImmediately(): Purchase create.");
            // Purchase setup follows SDK creation; ASUFinalizeImmediately tears the two down in
            // the reverse order.
            _purchase.create();
        } else {
            ASUDebug.d("ASUBindings", "ASUBindings::Already initialized.");
        }
    }

    /**
     * Synchronized, but it only posts the work. The teardown runs later on the UI thread under the
     * lock taken by ASUFinalizeImmediately.
     */
    public synchronized void ASUFinalize() {
        ASUDebug.d("ASUBindings", "ASUBindings::ASUInitialize()");
        // Execute on main thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ASUFinalizeImmediately();
            }
        });
    }

    public synchronized void ASUFinalizeImmediately() {
        ASUDebug.d("ASUBindings", "ASUBindings::ASUFinalize()");
        // Does nothing unless initialized, so a second finalize, such as onDestroy after an
        // explicit ASUFinalize, has no further effect.
        if (_initialized == true) {
            _initialized = false;
            ASUDebug.d("ASUBindings", "ASUBindings::ASUFinalizeImmediately(): Purchase destroy.");
            // Purchase is destroyed before Solvoria.destroy, the reverse of the creation order.
            _purchase.destroy();
            // Solvoria Destroy.
            Solvoria.destroy();
        }
    }

    /* ***************
    /* Login calling
    /* *************** */
    public void ASFoundationLoginWithParameters(final String callToken, final String parameters) {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationLoginWithParameters():" + callToken + "," + parameters);
        // Execute on main thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ASFoundationLoginWithParametersImmediately(callToken, parameters);
            }
        });
    }

    public synchronized void ASFoundationLoginWithParametersImmediately(String callToken, String parameters) {
        if (_initialized == false) {
            // Initializes on demand, so a login can be the first call Unity makes.
            ASUInitializeImmediately();
        }
        _controller.login(callToken, parameters);
    }

    /* **************************
    /* Logout And Login calling
    /* ************************** */
    public void ASFoundationLogoutAndLoginWithParameters(final String callToken, final String parameters) {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationLogoutAndLoginWithParameters():" + callToken + "," + parameters);
        // Execute on main thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Like login, the result comes back asynchronously through the controller's
                // callback, keyed by callToken.
                ASFoundationLogoutAndLoginWithParametersImmediately(callToken, parameters);
            }
        });
    }

    public synchronized void ASFoundationLogoutAndLoginWithParametersImmediately(String callToken, String parameters) {
        if (_initialized == false) {
            ASUInitializeImmediately();
        }
        _controller.logoutAndLogin(callToken, parameters);
    }

    /* ***************
    /* Logout calling
    /* *************** */
    public void ASFoundationLogout(final String callToken) {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationLogout():" + callToken);
        // Execute on main thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ASFoundationLogoutImmediately(callToken);
            }
        });
    }

    public synchronized void ASFoundationLogoutImmediately(String callToken) {
        if (_initialized == false) {
            ASUInitializeImmediately();
        }
        // The outcome is reported later through ASUController.Callback, not returned here.
        _controller.logout(callToken);
    }

    /* ***************************
    /* CurrentAccount getting.
    /* *************************** */
    public String ASFoundationGetCurrentAccount() {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccount()");
        // Tries the cheap path first. A null from it, meaning not initialized or no account, falls
        // through to the Safe path, which may initialize and may block for up to one second.
        String r = ASFoundationGetCurrentAccountFast();
        if (r != null) {
            ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountFast(): End." + r);
        } else {
            r = ASFoundationGetCurrentAccountSafe();
        }
        return r;
    }

    /**
     * Never initializes and returns null whenever _initialized is false; it holds the instance
     * lock only for the direct controller call.
     */
    synchronized String ASFoundationGetCurrentAccountFast() {
        String r = null;
        if (_initialized == true) {
            r = ASFoundationGetCurrentAccountImmediately();
        }
        return r;
    }

    /**
     * Not synchronized, so a background caller waiting below does not hold the instance lock that
     * ASUInitializeImmediately and _ASFoundationGetCurrentAccount need on the UI thread.
     */
    String ASFoundationGetCurrentAccountSafe() {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe()");
        String r = null;
        // On the main thread the work is done directly, because posting to the UI thread and then
        // waiting would block the very thread that must run the task.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): Detect in MainThread.");
            // Execute on current thread immediately.
            ASUInitializeImmediately();
            r = ASFoundationGetCurrentAccountImmediately();
            ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): " + r);
        } else {
            // Discards any value left by an earlier call that timed out, so the read after the
            // wait only sees this call's result.
            _ASFoundationGetCurrentAccountCached();
            // Execute on UI thread.
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): Run begin.");
                    ASUInitializeImmediately();
                    _ASFoundationGetCurrentAccount();
                    ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): Run end.");
                    // Here this is the Runnable, the same object the caller waits on. The notify
                    // can only take the lock once the caller has entered wait and released it.
                    synchronized (this) {
                        notify();
                    }
                    ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): Run NotifyEnd.");
                }
            };
            // The lock is taken before posting, so the UI thread cannot notify before the caller
            // is waiting. A notify sent earlier would find no waiter, and the caller would sit out
            // the full timeout.
            synchronized (myRunnable) {
                ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): RunOnUiThread Begin.");
                UnityPlayer.currentActivity.runOnUiThread(myRunnable);
                ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): RunOnUiThread End.");
                try {
                    ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): Wait Begin.");
                    synchronized(myRunnable) {
                        // If the UI thread has not stored a value within 1000 ms, the cached read
                        // gives null and the direct read below is tried on this thread.
                        myRunnable.wait(1000);
                    }
                    ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): Wait End.");
                    // Gives "" when the UI thread found no account and null when it has not run;
                    // "" is returned as is and skips the retry.
                    r = _ASFoundationGetCurrentAccountCached();
                } catch (Exception e) {
                    ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): Run Exception." + e.toString());
                }
                // Try Get Again.
                if (r == null) {
                    try {
                        // Falls back to asking the controller from this background thread; unlike
                        // the cached path, this result may be null.
                        r = ASFoundationGetCurrentAccountImmediately();
                    } catch (Exception e) {
                        ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): Run Exception2." + e.toString());
                    }
                }
                ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): End." + r);
            }
        }
        return r;
    }

    /**
     * Calls the controller with no initialization check; the Safe path calls
     * ASUInitializeImmediately before it.
     */
    public synchronized String ASFoundationGetCurrentAccountImmediately() {
        return _controller.getCurrentAccount();
    }

    /**
     * Stores "" for a null account so the waiting caller can tell a finished lookup from one that
     * has not run.
     */
    synchronized void _ASFoundationGetCurrentAccount() {
        String r = _controller.getCurrentAccount();
        if (r == null) {
            r = "";
        }
        _currentAccount = r;
    }

    /**
     * Reads and clears the field, so each stored value is handed out at most once.
     */
    synchronized String _ASFoundationGetCurrentAccountCached() {
        String r = _currentAccount;
        _currentAccount = null;
        return r;
    }

    /* **************************
    /* StartPurchase calling
    /* ************************** */
    public void ASFoundationStartPurchase(final String callToken) {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationStartPurchase():" + callToken);
        // Execute on main thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ASFoundationStartPurchaseImmediately(callToken);
            }
        });
    }

    /**
     * Private and reached only through the runnable posted by ASFoundationStartPurchase, so
     * purchase start runs on the UI thread after on-demand initialization.
     */
    private synchronized void ASFoundationStartPurchaseImmediately(String callToken) {
        if (_initialized == false) {
            ASUInitializeImmediately();
        }
        _purchase.start(callToken);
    }

    /* ********************************
    /* GetUnConsumePurchaseList calling
    /* ******************************** */
    public void ASFoundationGetUnConsumePurchaseList(final String callToken) {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUnConsumePurchaseList():" + callToken);
        // Execute on main thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ASFoundationGetUnConsumePurchaseListImmediately(callToken);
            }
        });
    }

    private synchronized void ASFoundationGetUnConsumePurchaseListImmediately(String callToken) {
        if (_initialized == false) {
            ASUInitializeImmediately();
        }
        // Results are delivered by ASUPurchase using callToken, not returned here.
        _purchase.getUnConsumePurchaseList(callToken);
    }

    /* ********************************
    /* RetryPurchase calling
    /* ******************************** */
    public void ASFoundationRetryPurchase(final String callToken, final String productId) {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUnConsumePurchaseList():" + callToken + "," + productId);
        // Execute on main thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ASFoundationRetryPurchaseImmediately(callToken, productId);
            }
        });
    }

    private synchronized void ASFoundationRetryPurchaseImmediately(String callToken, String productId) {
        if (_initialized == false) {
            ASUInitializeImmediately();
        }
        // productId is passed through unchanged, alongside the token used to route the reply.
        _purchase.retryPurchase(callToken, productId);
    }

    /* ********************************
    /* GetAmebaUser calling
    /* ******************************** */
    public void ASFoundationGetAmebaUser(final String callToken) {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetAmebaUser():" + callToken);
        // Execute on main thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ASFoundationGetAmebaUserImmediately(callToken);
            }
        });
    }

    private synchronized void ASFoundationGetAmebaUserImmediately(String callToken) {
        if (_initialized == false) {
            ASUInitializeImmediately();
        }
        // The user data reaches Unity through the controller's callback, not as a return value.
        _controller.getAmebaUser(callToken);
    }

    /* ************************************
    /* ApplicationId getting.
    /* ************************************ */
    public static String ASFoundationGetApplicationIdImmediately() {
        // Static, so it can be read without the instance. It is null until some Solvoria.create
        // call has returned non-null.
        return _appId;
    }

    /* ***************************
    /* UserAgent getting.
    /* *************************** */
    public String ASFoundationGetUserAgent() {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgent()");
        // Uses the same Fast-then-Safe pattern as ASFoundationGetCurrentAccount, with
        // Solvoria.getUserAgent as the source.
        String r = ASFoundationGetUserAgentFast();
        if (r != null) {
            ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentFast(): End." + r);
        } else {
            r = ASFoundationGetUserAgentSafe();
        }
        return r;
    }

    synchronized String ASFoundationGetUserAgentFast() {
        String r = null;
        if (_initialized == true) {
           r = ASFoundationGetUserAgentImmediately();
        }
        return r;
    }

    String ASFoundationGetUserAgentSafe() {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe()");
        String r = null;
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): Detect in MainThread.");
            // Execute on current thread immediately.
            ASUInitializeImmediately();
            r = ASFoundationGetUserAgentImmediately();
            ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): " + r);
        } else {
            // Clears any stale value left by an earlier timed-out call before the new request is
            // posted.
            _ASFoundationGetUserAgentCached();
            // Execute on UI thread.
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): Run begin.");
                    ASUInitializeImmediately();
                    _ASFoundationGetUserAgent();
                    ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): Run end.");
                    synchronized (this) {
                        notify();
                    }
                    ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): Run NotifyEnd.");
                }
            };
            // Uses the same locking as the account path: holding the lock from before posting
            // keeps the notify from arriving early, and the 1000 ms wait bounds the block.
            synchronized (myRunnable) {
                ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): RunOnUiThread Begin.");
                UnityPlayer.currentActivity.runOnUiThread(myRunnable);
                ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): RunOnUiThread End.");
                try {
                    ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): Wait Begin.");
                    synchronized(myRunnable) {
                        myRunnable.wait(1000);
                    }
                    ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): Wait End.");
                    r = _ASFoundationGetUserAgentCached();
                } catch (Exception e) {
                    ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): Run Exception." + e.toString());
                }
                // Try Get Again.
                if (r == null) {
                    try {
                        // The direct SDK read runs on the calling background thread and may return
                        // null.
                        r = ASFoundationGetUserAgentImmediately();
                    } catch (Exception e) {
                        ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): Run Exception2." + e.toString());
                    }
                }
                ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): End." + r);
            }
        }
        return r;
    }

    /**
     * Asks the SDK directly with no initialization check; the Safe path on the main thread
     * initializes before calling it.
     */
    public synchronized String ASFoundationGetUserAgentImmediately() {
        return Solvoria.getUserAgent();
    }

    /**
     * Stores "" for a null user agent so the waiter can tell a finished call from a pending one.
     */
    synchronized void _ASFoundationGetUserAgent() {
        String r = Solvoria.getUserAgent();
        if (r == null) {
            r = "";
        }
        _userAgent = r;
    }

    synchronized String _ASFoundationGetUserAgentCached() {
        String r = _userAgent;
        _userAgent = null;
        return r;
    }

    /* ****************
    /* FrmId getting.
    /* **************** */
    public String ASFoundationGetFrmId() {
        // Reads stored text through ASUStorage using the current activity; it neither checks nor
        // triggers initialization.
        return ASUStorage.readText(UnityPlayer.currentActivity, ASUStorage.frmIdFileName);
    }

    /* ****************
    /* UserAgent getting.
    /* **************** */
    public String ASUGetUserAgentImmediately() {
        // Returns the SDK's Config.USER_AGENT constant, not the value from Solvoria.getUserAgent,
        // and needs no initialization.
        return Config.USER_AGENT;
    }
}
