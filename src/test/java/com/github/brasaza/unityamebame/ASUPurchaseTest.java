/*
 * Drives purchase flows end to end under Robolectric through a UnityHost. The host runs bridge
 * commands and page and Back-key events, records output lines and records the requests its fake
 * server receives. Each test boots the host and calls ASUBindings entry points with a callback
 * token. It then checks the callback line for that token, the dialogs shown and the server log.
 * With IabHelper.sPaid set, a buy goes on to settlement; without it, Google Play reports a
 * failure. Server data keys such as giabCredit.status and giabCreditSettle.status set the credit
 * and settle replies.
 */
package com.github.brasaza.unityamebame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solvoria.android.sdk.purchase.db.PayloadDao;
import com.solvoria.android.sdk.purchase.res.RString;
import com.solvoria.android.sdk.purchase.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.BrowserWebView.class)
public class ASUPurchaseTest {

    private final UnityHost host = new UnityHost();

    @After
    public void tearDown() {
        // sPaid is static, so leaving it set would carry over into the next test.
        IabHelper.sPaid = false;
        host.shutdown();
    }

    /** StartPurchase without a sign-in: the sign-in dialog first, then the shop. */
    private void openShop(String token) throws Exception {
        // One !browse per page that the doc comment names, first the sign-in dialog and then the
        // shop.
        host.boot(null);
        host.run("ASUBindings.ASFoundationStartPurchase [\"" + token + "\"]");
        host.run("!wait 1000");
        host.run("!browse");
        host.run("!browse");
    }

    private void buy(String sku) throws Exception {
        host.run("!page /purchase/coin/giab/purchase?itemId=" + sku);
    }

    private String result(String token) {
        // The trailing comma stops token 4 from matching a line for token 40; the result is null
        // when no callback line exists.
        return host.last("UnitySendMessage AmebaSocial _OnCallback " + token + ",");
    }

    private int alerts() {
        int n = 0;
        for (String line : host.out) {
            // Counts every alert shown so far, including ones already dismissed.
            n += line.startsWith("DIALOG shown AlertDialog") ? 1 : 0;
        }
        return n;
    }

    private void assertLogged(String text) throws Exception {
        // Polls up to 200 times 25 ms, about 5 s, because the log requests arrive asynchronously.
        for (int i = 0; i < 200; i++) {
            if (host.server.received("/log/").toString().contains(text)) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("not logged: " + text + " in " + host.server.received("/log/"));
    }

    @Test
    public void startPurchaseSignsInOpensShopAndEndsWithErrorWhenClosed() throws Exception {
        openShop("4");
        String out = host.out.toString();
        // The sign-in activity must appear in the output before the purchase activity.
        assertTrue(out.indexOf("SolvoriaAuthActivity") < out.indexOf("SolvoriaPurchaseActivity"));
        String shop = host.last("LOAD ");
        assertTrue(shop, shop.contains("/purchase/coin/giab/selectAmount?") && shop.contains("behaviorId=")
                && shop.contains("appId=10001"));

        buy("coin_100");
        assertTrue(host.last("DIALOG shown AlertDialog").contains("Google Play"));
        assertLogged("PurchaseFinishedListener failed");
        // The first Back dismisses the alert and the second cancels the shop, which fails the call
        // with "Purchase cancelled.".
        host.run("!back");
        host.run("!back");
        assertTrue(result("4"), result("4").contains("\"error\":{") && result("4").contains("Purchase cancelled."));

        host.run("!wait 1000");
        // Token 7 opens a new flow; token 8, started while it is still open, is expected to fail
        // at once with code 8101.
        host.run("ASUBindings.ASFoundationStartPurchase [\"7\"]");
        host.run("ASUBindings.ASFoundationStartPurchase [\"8\"]");
        assertTrue(result("8"), result("8").contains("\"code\":8101"));
    }

    @Test
    public void unConsumePurchaseListNeedsThePurchaseApi() throws Exception {
        host.boot(null);
        host.run("ASUBindings.ASFoundationGetUnConsumePurchaseList [\"5\"]");
        // Before any sign-in, the product query fails with this message and is logged.
        assertTrue(result("5"), result("5").contains("\"error\":{") && result("5").contains("GetIabProducts error occured."));
        assertLogged("GetIabProducts error occured.");

        host.run("ASUBindings.ASFoundationLoginWithParameters [\"1\",\"{}\"]");
        host.run("!browse");
        host.run("ASUBindings.ASFoundationGetUnConsumePurchaseList [\"6\"]");
        // After logging in with empty parameters, the list comes back empty with a null error.
        assertTrue(result("6"), result("6").endsWith("{\"error\":null,\"unConsumePurchaseList\":[]}"));
    }

    @Test
    public void retryPurchaseWithNothingUnconsumedGives8201() throws Exception {
        host.boot(null);
        host.run("ASUBindings.ASFoundationRetryPurchase [\"6\",\"coin_100\"]");
        assertTrue(result("6"), result("6").contains("\"code\":8201"));
    }

    @Test
    public void paidPurchaseIsSettledConsumedAndRetried() throws Exception {
        IabHelper.sPaid = true;
        openShop("4");
        // A 409 from settle still ends the call without error and leads the shop to its
        // completePurchase page.
        host.server.setData("giabCreditSettle.status", "409");
        buy("coin_100");
        assertTrue(result("4"), result("4").endsWith("4,{\"error\":null}"));
        host.run("!browse");
        assertTrue(host.out.toString().contains("/purchase/coin/giab/completePurchase?"));

        // settlement fails: the item stays unconsumed until a retry settles it
        host.server.setData("giabCreditSettle.status", "500");
        buy("coin_500");
        assertEquals("DIALOG shown AlertDialog Error: " + RString.settlementFailure(), host.last("DIALOG shown AlertDialog"));
        host.run("ASUBindings.ASFoundationGetUnConsumePurchaseList [\"5\"]");
        assertTrue(result("5"), result("5").endsWith("\"unConsumePurchaseList\":[\"coin_500\"]}"));
        // coin_100 was already consumed, so its retry gives 8201, while coin_500 stays pending.
        host.run("ASUBindings.ASFoundationRetryPurchase [\"6\",\"coin_100\"]");
        assertTrue(result("6"), result("6").contains("\"code\":8201"));
        // With the settle status cleared, the retry of coin_500 succeeds and the unconsumed list
        // becomes empty.
        host.server.setData("giabCreditSettle.status", "");
        host.run("ASUBindings.ASFoundationRetryPurchase [\"7\",\"coin_500\"]");
        assertTrue(result("7"), result("7").endsWith("7,{\"error\":null}"));
        host.run("ASUBindings.ASFoundationGetUnConsumePurchaseList [\"8\"]");
        assertTrue(result("8"), result("8").endsWith("\"unConsumePurchaseList\":[]}"));
    }

    @Test
    public void repeatedPayloadIsRefused() throws Exception {
        openShop("4");
        // The credit API returns p-1 as purchaseId, which becomes the stored payload; the second
        // buy reuses it and so shows no further alert, keeping the count at 1.
        host.server.setData("giabCredit.purchaseId", "p-1");
        buy("coin_100");
        assertNotNull(new PayloadDao(RuntimeEnvironment.getApplication()).selectByPayload("p-1"));
        assertEquals(1, alerts());
        host.run("!back");
        buy("coin_100");
        assertEquals(1, alerts());
    }

    @Test
    public void creditStatusGivesItsOwnMessage() throws Exception {
        openShop("4");
        // Each credit status maps to its own message, and 500 gives the generic registration
        // failure.
        String[][] cases = { { "403", RString.registFailureAgeLimit() }, { "423", RString.registFailureAccountInvalid() },
                { "503", RString.maintenanceFailure() }, { "500", RString.registFailure() } };
        for (String[] c : cases) {
            host.server.setData("giabCredit.status", c[0]);
            buy("coin_100");
            assertEquals(c[0], "DIALOG shown AlertDialog Error: " + c[1], host.last("DIALOG shown AlertDialog"));
            host.run("!back");
        }
        assertEquals(4, alerts());
        assertLogged("PurchaseIabCredit failure.");
        // Credit failures show alerts but leave the purchase call open, so no callback line exists
        // for token 4.
        assertTrue(result("4") == null);
    }
}
