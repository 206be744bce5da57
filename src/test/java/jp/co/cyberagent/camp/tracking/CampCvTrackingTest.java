/*
 * Checks CampCvTracking against the local server. The four setConfigData values become the aplid,
 * atuid, u1 and u2 query parameters. Conversions go out as GET /camp/cv with cvid, the config, the
 * advertising flag and any option pairs, while the action page opens in a browser. The
 * first-launch conversion is sent once. Requests arrive asynchronously, so counts are polled
 * through received.
 */
package jp.co.cyberagent.camp.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.brasaza.unityamebame.UnityHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.BrowserWebView.class)
public class CampCvTrackingTest {

    /**
     * This is the query built from setConfigData ["apl","t","a","b"], in that parameter order.
     */
    private static final String CONFIG = "aplid=apl&atuid=t&u1=a&u2=b";

    @Rule
    public final UnityHost host = new UnityHost();

    @Test
    public void sendsConversionsAndOpensTrackingPages() throws Exception {
        // An empty first value is rejected, and the call returns false.
        host.run("CampCvTracking.setConfigData [\"\",\"t\",\"a\",\"b\"]");
        assertEquals("RETURN false", host.last("RETURN"));
        host.run("CampCvTracking.setConfigData [\"apl\",\"t\",\"a\",\"b\"]");
        host.run("CampCvTracking.getAplIdQuery []");
        assertEquals("RETURN aplid=apl", host.last("RETURN"));
        host.run("CampCvTracking.setAdvertisingEnabled [false]");
        host.run("CampCvTracking.sendConversionWithOptions [5,{\"k\":\"v\"}]");
        // Disabling advertising adds advertising_enabled=0, and the option pairs follow the config
        // parameters.
        assertEquals(1, received("GET /camp/cv?cvid=5&" + CONFIG + "&advertising_enabled=0&k=v ", 1));
        host.run("CampCvTracking.launchBrowserForSendActionWithOptions [{\"k\":\"v\"}]");
        // The action launch builds a /camp/action URL with the config and options but no cvid, and
        // opens it as an intent.
        assertTrue(host.last("START").startsWith("START http://127.0.0.1:18765/camp/action?" + CONFIG + "&k=v#"));
    }

    @Test
    public void sendsTheFirstLaunchConversionOncePerInstall() throws Exception {
        host.run("CampCvTracking.setConfigData [\"apl\",\"t\",\"a\",\"b\"]");
        host.run("CampCvTracking.sendConversionForFirstLaunch [7]");
        // The first launch conversion for cvid 7 is sent once.
        assertEquals(1, received("cvid=7&", 1));
        host.run("CampCvTracking.sendConversionForFirstLaunch [7]");
        // Further first-launch calls (7 again, and 8 with options) send nothing, while a plain
        // sendConversion still goes out. The checks with expected 0 return at once; they run only
        // after the wait for cvid=9, which gives earlier requests time to arrive.
        host.run("CampCvTracking.sendConversionForFirstLaunchWithOptions [8,{\"k\":\"v\"}]");
        host.run("CampCvTracking.sendConversion [9]");
        assertEquals(1, received("cvid=9&", 1));
        assertEquals(1, received("cvid=7&", 0));
        assertEquals(0, received("cvid=8&", 0));
    }

    /** How many requests /camp/ got that contain the text, waiting up to 5 s for the expected count. */
    private int received(String text, int expected) throws InterruptedException {
        // Polls every 20 ms until the count reaches expected or the 5 s deadline passes. Either
        // way it returns the last count, so a failed assertion shows the real number.
        for (long deadline = System.currentTimeMillis() + 5000;; Thread.sleep(20)) {
            int count = 0;
            for (String request : host.server.received("/camp/")) {
                count += request.contains(text) ? 1 : 0;
            }
            if (count >= expected || System.currentTimeMillis() > deadline) {
                return count;
            }
        }
    }
}
