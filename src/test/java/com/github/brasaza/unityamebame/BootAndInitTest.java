/*
 * Boots the Unity plug-in under Robolectric and checks how it starts, initialises and finalises
 * the SDK, reads its shipped settings, and tracks events. Most tests boot a shared UnityHost,
 * drive ASUBindings through host.run, and assert on the lines the host printed or on SDK state.
 * The host is not a rule, so each test boots it itself. tearDown shuts it down only when a server
 * was started. waitFor polls a condition while letting the host settle, for tracking work that
 * finishes asynchronously.
 */
package com.github.brasaza.unityamebame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.track.SolvoriaTracker;
import com.solvoria.standin.StandInServer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

/**
 * BrowserWebView shadows every WebView, so page loads are queued for the host's scripted browser
 * instead of being fetched by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.BrowserWebView.class)
public class BootAndInitTest {

    /**
     * A plain field rather than a rule, so each test boots with its own link.
     * bootPassesExtrasToTheRedirectedActivity never boots the host at all.
     */
    private final UnityHost host = new UnityHost();

    @After
    public void tearDown() {
        // The debug flag is static, so it is reset here to keep one test's ASUSetDebug call from
        // reaching the next test.
        ASUDebug.DEBUG = false;
        // Only boot assigns a server, and shutdown stops it, so the test that never boots is
        // skipped here.
        if (host.server != null) {
            host.shutdown();
        }
    }

    /**
     * Polls the condition and settles the host between checks, so main-looper posts and AsyncTask
     * work can move forward while the condition is still false.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails the test once ten seconds have passed since waitFor began without the
            // condition becoming true.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            host.settle();
        }
    }

    /**
     * True when any message Robolectric captured for the log tag contains the text as a substring.
     */
    private boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The agent the SDK reports in full: the shipped USER_AGENT, then a space and the SDK name
     * with its version.
     */
    private String userAgent() throws Exception {
        return UnityHost.asset("solvoria.properties").getProperty("USER_AGENT") + " SolvoriaSDK/" + Solvoria.getSdkVersion();
    }

    @Test
    public void viewLinkStoresFrmIdForTheLogin() throws Exception {
        // A view link goes through the boot activity, which starts ASUActivity with the same URI,
        // as the START line shows, and then finishes.
        host.boot("unityamebame://open?frm_id=abc");
        assertTrue(host.out.contains("START unityamebame://open?frm_id=abc#Intent;launchFlags=0x10000;"
                + "component=com.github.brasaza.unityamebame/.ASUActivity;end"));
        assertTrue(host.out.contains("FINISH ASUBootActivity"));
        // The frm_id taken from the link is returned as it was and later appended to the authorize
        // URL of the next login.
        host.run("ASUBindings.ASFoundationGetFrmId []");
        assertEquals("RETURN abc", host.last("RETURN"));
        host.run("ASUBindings.ASFoundationLoginWithParameters [\"1\",\"{\\\"state\\\":\\\"s1\\\"}\"]");
        assertTrue(host.last("LOAD").contains("&frm_id=abc"));
    }

    @Test
    public void storedFrmIdSurvivesAFailedWrite() throws Exception {
        host.boot("unityamebame://open?frm_id=abc");
        // Writing null reports false and leaves the stored value in place.
        assertEquals(false, ASUStorage.writeText(com.unity3d.player.UnityPlayer.currentActivity, ASUStorage.frmIdFileName, null));
        assertEquals("abc", ASUStorage.readText(com.unity3d.player.UnityPlayer.currentActivity, ASUStorage.frmIdFileName));
    }

    @Test
    public void bootPassesExtrasToTheRedirectedActivity() throws Exception {
        // The boot activity reads application meta-data. With this entry set, the intent it starts
        // must name UnityPlayerNativeActivity, keep the launch extra, and leave the boot activity
        // finishing.
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString(UnityPlayerNativeActivity.class.getName(), "asuactivity");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("k", "v");
        Activity boot = Robolectric.buildActivity(ASUBootActivity.class, launch).setup().get();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("v", started.getStringExtra("k"));
        assertTrue(boot.isFinishing());
    }

    @Test
    public void activityInitialisesOnceFromAssetsAndFinalises() throws Exception {
        host.boot(null);
        // The application id comes straight from the APP_ID in the bundled solvoria.properties.
        host.run("ASUBindings.ASFoundationGetApplicationIdImmediately []");
        assertEquals("RETURN " + UnityHost.asset("solvoria.properties").getProperty("APP_ID"), host.last("RETURN"));
        Solvoria sdk = Solvoria.getInstance();
        assertNotNull(sdk);
        // Debug is switched on before the repeated initialise, whose log line is checked next.
        host.run("ASUBindings.ASUSetDebug [true]");
        host.run("ASUBindings.ASUInitializeImmediately []");
        // A second initialise keeps the running instance.
        assertSame(sdk, Solvoria.getInstance());
        assertTrue(logged("ASUBindings", "Already initialized"));
        // Finalising clears the singleton and destroys the purchase part, which logs destroy().
        host.run("ASUBindings.ASUFinalize []");
        assertNull(Solvoria.getInstance());
        assertTrue(logged("ASUPurchase", "destroy()"));
        // After a finalise, initialising again builds a fresh instance.
        host.run("ASUBindings.ASUInitialize []");
        assertNotSame(sdk, Solvoria.getInstance());
        assertNotNull(Solvoria.getInstance());
    }

    @Test
    public void userAgentFromGameAndUiThreads() throws Exception {
        host.boot(null);
        host.run("ASUBindings.ASFoundationGetUserAgent []");
        assertEquals("RETURN " + userAgent(), host.last("RETURN"));
        // The immediate variant returns the raw USER_AGENT from the assets, without the SDK
        // suffix.
        host.run("ASUBindings.ASUGetUserAgentImmediately []");
        assertEquals("RETURN " + UnityHost.asset("solvoria.properties").getProperty("USER_AGENT"), host.last("RETURN"));
        // not initialised: the game thread waits for the UI thread, the UI thread initialises inline
        host.run("ASUBindings.ASUFinalizeImmediately []");
        host.run("ASUBindings.ASFoundationGetUserAgent []");
        assertEquals("RETURN " + userAgent(), host.last("RETURN"));
        // This time the call runs directly on the test thread, which is the main looper's thread.
        // The agent still carries the suffix, and the SDK stays initialised afterwards.
        ASUBindings.getInstance().ASUFinalizeImmediately();
        assertEquals(userAgent(), ASUBindings.getInstance().ASFoundationGetUserAgent());
        assertNotNull(Solvoria.getInstance());
    }

    @Test
    public void modeAndFallbackConfigFiles() throws Exception {
        host.boot(null);
        // The shipped solvoria.properties names dev as its MODE.
        assertEquals("dev", ASUBindings._GetModeFromSolvoria(ASUBindings._ReadProperty("solvoria", null)));
        // The mode value is trimmed of spaces and the trailing newline.
        assertEquals("qa", ASUBindings._GetModeFromSolvoria("MODE = qa \n"));
        // Text without a MODE key, and null text, both give no mode.
        assertNull(ASUBindings._GetModeFromSolvoria("APP_ID=1"));
        assertNull(ASUBindings._GetModeFromSolvoria(null));
        // solvoriaConfig.properties is not shipped: the fallback read gives null
        assertNull(ASUBindings._ReadProperty("solvoriaConfig", "solvoriaConfig_qa"));
        // When the first name is missing, the second name is read instead.
        assertNotNull(ASUBindings._ReadProperty("solvoriaConfig_dev", "solvoriaConfig_qa"));
        // The SDK's non-public bundle loader is reached by reflection. Asked for the qa bundle, it
        // gives the API_SERVER_URL of the dev settings.
        Method load = Class.forName("com.solvoria.android.sdk.common.ResourceBundleLoader").getDeclaredMethod("load", String.class);
        load.setAccessible(true);
        ResourceBundle qa = (ResourceBundle) load.invoke(null, "solvoriaConfig_qa");
        assertEquals(UnityHost.asset("solvoriaConfig_dev.properties").getProperty("API_SERVER_URL"), qa.getString("API_SERVER_URL"));
    }

    @Test
    public void loginActionsReachTheTrackServer() throws Exception {
        host.boot(null);
        // A login that completes in the browser sends a start action and a success action to the
        // server's /track/ path.
        host.run("ASUBindings.ASFoundationLoginWithParameters [\"1\",\"{\\\"state\\\":\\\"s1\\\"}\"]");
        host.run("!browse");
        // Tracking is delivered in the background, so the test polls the server's received log
        // instead of asserting once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String all = host.server.received("/track/").toString();
                return all.contains("sdk-login-start_login") && all.contains("sdk-login_completed_success");
            }
        });
    }

    /**
     * Counts the tracking rows kept in the app's solvoria_track.db that carry the given option
     * value.
     */
    private int keptTracks(String option) {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("solvoria_track.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM track WHERE option = ?", new String[] {option});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    @Test
    public void trackKeptWhileServerIsDownIsSentOnNextStart() throws Exception {
        host.boot(null);
        // With the server down, the event cannot be delivered and should be kept in the local
        // database.
        host.server.stop();
        SolvoriaTracker.track().action("kpi-action").option("offline").send();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return keptTracks("offline") == 1;
            }
        });
        // Restarts the server on the same port taken from serverBase. The field is replaced so
        // tearDown stops the new server.
        host.server = StandInServer.start(new java.net.URL(host.serverBase).getPort());
        // Finalise then initialise acts as the next start. The kept event must reach the server,
        // and its row must then be deleted.
        host.run("ASUBindings.ASUFinalizeImmediately []");
        host.run("ASUBindings.ASUInitializeImmediately []");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.server.received("/track/").toString().contains("offline") && keptTracks("offline") == 0;
            }
        });
    }
}
