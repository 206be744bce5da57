package jp.co.cyberagent.agp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.brasaza.unityamebame.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.BrowserWebView.class)
public class AGPManagerTest {

    /**
     * PAGE is the game page the icon opens; its percent-encoded form appears as the state
     * parameter of the auth request.
     */
    private static final String PAGE = "http://127.0.0.1:18765/agp/game/game1";
    /**
     * This component fragment appears in START lines for links handed to the external browser
     * instead of the in-app web view.
     */
    private static final String BROWSER = "component=com.android.browser/.BrowserActivity";

    @Rule
    public final UnityHost host = new UnityHost();

    @Before
    public void setUp() throws Exception {
        // Setting the name to "AGP" makes every UnitySendMessage line address that object, as the
        // expected strings assume.
        host.run("AGPManager.setCallbackObjectName [\"AGP\"]");
    }

    @After
    public void tearDown() throws Exception {
        // Destroying the manager after each test keeps its views and state from leaking into the
        // next test.
        host.run("AGPManager.destroy []");
    }

    private void init(String token, int skin) throws Exception {
        // The arguments are the as id, user id, access token, expiry date, game id and skin, then
        // three numbers passed as given. Skin 1 yields white balloon text and skin 0 black.
        host.run("AGPManager.init [\"as1\",\"user1\",\"" + token + "\",\"2030-01-01\",\"game1\"," + skin + ",0,5,2]");
        host.run("AGPManager.showUI [true]");
    }

    /**
     * Looks up a view by its resource name in the current Unity activity, and returns null once
     * the view has been removed.
     */
    private static View view(String name) {
        return UnityPlayer.currentActivity.findViewById(UnityPlayer.currentActivity.getResources()
                .getIdentifier(name, "id", UnityPlayer.currentActivity.getPackageName()));
    }

    private static Bitmap iconBitmap() {
        return ((BitmapDrawable) ((ImageButton) view("agp_icon")).getDrawable()).getBitmap();
    }

    /**
     * Searches only the lines printed from index from onward, so an earlier line cannot satisfy a
     * later check.
     */
    private boolean printedSince(int from, String line) {
        return host.out.subList(from, host.out.size()).contains(line);
    }

    @Test
    public void initShowsIconAtScreenScaleAndDestroyRemovesIt() throws Exception {
        init("tok1", 1);
        host.run("AGPManager.isHiddenUI []");
        assertEquals("RETURN false", host.last("RETURN"));
        assertTrue(view("agp_icon").isShown());
        Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
        // The 66-pixel icon is scaled per axis against a 640x960 layout. For example, on a 480x800
        // display the width is round(49.5) = 50 and the height is round(55.0) = 55.
        assertEquals(Math.round(66f * display.getWidth() / 640), iconBitmap().getWidth());
        assertEquals(Math.round(66f * display.getHeight() / 960), iconBitmap().getHeight());
        assertEquals(Color.WHITE, ((TextView) view("agp_balloon_text")).getCurrentTextColor());

        host.run("AGPManager.destroy []");
        // After destroy the icon view is gone from the hierarchy, and the callback name is set
        // again before re-init, as in setUp.
        assertNull(view("agp_icon"));
        host.run("AGPManager.setCallbackObjectName [\"AGP\"]");
        init("tok1", 0);
        assertTrue(view("agp_icon").isShown());
        assertEquals(Color.BLACK, ((TextView) view("agp_balloon_text")).getCurrentTextColor());
    }

    @Test
    public void balloonShowsFetchedTextOnceAndHidesAfterHideTime() throws Exception {
        init("tok1", 0);
        host.run("AGPManager.showBalloon []");
        assertTrue(view("agp_balloon").isShown());
        String text = ((TextView) view("agp_balloon_text")).getText().toString();
        // The balloon text is one of the three strings the local server supplies.
        assertTrue(text, Arrays.asList("New event started!", "Check today's bonus", "Your friends are waiting").contains(text));
        // The balloon is still visible at 4900 ms and hidden once 5000 ms have passed.
        host.run("!wait 4900");
        assertTrue(view("agp_balloon").isShown());
        host.run("!wait 100");
        assertFalse(view("agp_balloon").isShown());

        host.run("AGPManager.showBalloon []");
        assertTrue(view("agp_balloon_text").isShown());
        host.run("AGPManager.hideBalloon []");
        assertFalse(view("agp_balloon_text").isShown());
        // The second showBalloon reused the cached text, so the text endpoint was hit only once.
        assertEquals(1, host.server.received("/tour/text").size());

        // Clearing the text cache forces the next showBalloon to fetch again.
        host.run("AGPManager.agpTextCacheClear []");
        host.run("AGPManager.showBalloon []");
        assertEquals(2, host.server.received("/tour/text").size());
    }

    @Test
    public void tapPostsAuthEntryAndOpensPageOnState() throws Exception {
        init("tok1", 0);
        host.run("!click agp_icon");
        // The tap posts the ids, token and expiry as query parameters, with state set to PAGE
        // percent-encoded. The trailing space is part of the logged request line.
        assertEquals("POST /auth/entry?gameId=game1&asUserId=user1&asId=as1&accessToken=tok1&expireDate=2030-01-01"
                + "&state=http%3A%2F%2F127.0.0.1%3A18765%2Fagp%2Fgame%2Fgame1 ", host.server.received("/auth/entry").get(0));
        assertTrue(host.last("START").contains("jp.co.cyberagent.agp.AGPWebViewActivity"));
        assertEquals("LOAD " + PAGE, host.last("LOAD"));
        host.run("!browse");

        // Reload reloads the page currently shown (game2), while back returns to PAGE.
        host.run("!page /agp/game/game2");
        host.run("!click agp_reload_button");
        assertEquals("LOAD http://127.0.0.1:18765/agp/game/game2", host.last("LOAD"));
        host.run("!click agp_back_button");
        assertEquals("LOAD " + PAGE, host.last("LOAD"));
        host.run("!click agp_close_button");
        assertTrue(printedSince(0, "FINISH AGPWebViewActivity"));
    }

    @Test
    public void canAuthorizeAnswersReloginFlagZeroWithToken() throws Exception {
        init("tok1", 0);
        host.run("AGPManager.canAuthorize []");
        // With a non-empty token the relogin flag is 0; the empty-token case further down gets 1.
        assertEquals("UnitySendMessage AGP AGPCanAuthorizeCallback {\n\t\"reloginFlg\": 0\n}", host.last("UnitySendMessage"));
    }

    /**
     * agpwcmd commands, ambv=br and the whitelist decide where a link in the page goes. Unity calls init from its
     * game thread, before the main looper runs again; the whitelist is still fetched.
     */
    @Test
    public void pageObeysCommandsAndWhitelist() throws Exception {
        // init runs on a separate thread and is joined, so the call happens off the main looper;
        // the whitelist is still fetched exactly once.
        Thread game = new Thread(() -> AGPManager.getInstance().init("as1", "user1", "tok1", "2030-01-01", "game1", 0, 0, 5, 2));
        game.start();
        game.join();
        host.run("AGPManager.showUI [true]");
        assertEquals(1, host.server.received("/setup/whitelist").size());
        host.run("!click agp_icon");
        host.run("!browse");
        host.run("!page /agp/game/game2");
        // A page on the same host stays inside AGPWebViewActivity, so the last START is still that
        // activity.
        assertTrue(host.last("START").contains("AGPWebViewActivity"));
        // A host outside the whitelist is opened through a browser intent.
        host.run("!page http://example.com/x");
        assertEquals("START http://example.com/x#Intent;" + BROWSER + ";end", host.last("START"));
        // agpwcmd=openext and ambv=br send even the game page itself to the browser.
        host.run("!page /agp/game/game1?agpwcmd=openext");
        assertEquals("START " + PAGE + "?agpwcmd=openext#Intent;" + BROWSER + ";end", host.last("START"));
        host.run("!page /agp/game/game1?ambv=br");
        assertEquals("START " + PAGE + "?ambv=br#Intent;" + BROWSER + ";end", host.last("START"));
        // None of the browser hand-offs closed the activity; needlogin does close it.
        assertFalse(printedSince(0, "FINISH AGPWebViewActivity"));
        host.run("!page /agp/game/game1?agpwcmd=needlogin");
        assertTrue(printedSince(0, "FINISH AGPWebViewActivity"));

        host.run("!click agp_icon");
        // The output size is noted so that the check for close matches only a FINISH printed after
        // the icon was reopened.
        int reopened = host.out.size();
        host.run("!page /agp/game/game1?agpwcmd=close");
        assertTrue(printedSince(reopened, "FINISH AGPWebViewActivity"));
    }

    /** Replies other than 200 come back as "StatusCode,<n>" and reach Unity as errors. */
    @Test
    public void failingRepliesReachUnityAsErrors() throws Exception {
        // An empty token makes the balloon text request fail with 401. The failure reaches Unity
        // as AGPErrorCallback, and the balloon stays hidden.
        init("", 0);
        host.run("AGPManager.showBalloon []");
        String error = host.last("UnitySendMessage");
        assertTrue(error, error.startsWith("UnitySendMessage AGP AGPErrorCallback {\n\t\"errorCode\": 401,"));
        assertFalse(view("agp_balloon").isShown());

        host.run("!click agp_icon");
        // The tap fails inside agpWebLaunch with code 500, message "DataNum 0" and recoveryType 4,
        // and no web view activity is started.
        assertEquals("UnitySendMessage AGP AGPErrorCallback {\n\t\"errorCode\": 500,\n\t\"funcName\": \"agpWebLaunch\",\n"
                + "\t\"message\": \"DataNum 0\",\n\t\"recoveryType\": 4\n}", host.last("UnitySendMessage"));
        assertFalse(host.last("START").contains("AGPWebViewActivity"));

        host.run("AGPManager.canAuthorize []");
        assertEquals("UnitySendMessage AGP AGPCanAuthorizeCallback {\n\t\"reloginFlg\": 1\n}", host.last("UnitySendMessage"));
    }

    /** Set before init: maintainAspect takes the smaller screen ratio for both sides; a forced scale and offset replace them. */
    @Test
    public void scaleAndOffsetSettingsSizeAndPlaceTheIcon() throws Exception {
        Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
        // For example, a 480x800 display gives min(0.75, 0.833) = 0.75 for both axes.
        float scale = Math.min(display.getWidth() / 640f, display.getHeight() / 960f);
        host.run("AGPManager.setMaintainAspect [true]");
        init("tok1", 0);
        assertEquals(scale, AGPManager._bitmapScaleWidth, 0f);
        assertEquals(scale, AGPManager._bitmapScaleHeight, 0f);

        host.run("AGPManager.destroy []");
        // A forced scale of 2.0 by 1.0 overrides screen scaling: 66 × 2 = 132 wide and 66 × 1 = 66
        // high.
        host.run("AGPManager.setForceBitmapScale [2.0,1.0]");
        host.run("AGPManager.setImageOffset [10,20]");
        init("tok1", 0);
        assertEquals(132, iconBitmap().getWidth());
        assertEquals(66, iconBitmap().getHeight());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view("agp_icon").getLayoutParams();
        // The x offset becomes the right margin and the y offset the top margin.
        assertEquals(10, params.rightMargin);
        assertEquals(20, params.topMargin);
    }

    @Test
    public void modalModeBlocksBalloonAndTap() throws Exception {
        init("tok1", 0);
        // In modal mode neither showBalloon nor a tap reaches the server, and the balloon stays
        // hidden.
        host.run("AGPManager.setModalMode [true]");
        host.run("AGPManager.showBalloon []");
        host.run("!click agp_icon");
        assertFalse(view("agp_balloon").isShown());
        assertEquals(0, host.server.received("/tour/text").size());
        assertEquals(0, host.server.received("/auth/entry").size());
    }
}
