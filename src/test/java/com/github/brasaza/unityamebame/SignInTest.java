/*
 * Drives sign-in, logout, account lookup and profile fetch through ASUBindings as Unity calls
 * them, with a scripted browser answering the login pages from the local StandInServer. Helpers
 * parse what the host printed: the JSON after a callback's token, the JSON of a RETURN line, or
 * raw API responses fetched with an issued token. Success is a callback whose error key is present
 * with a null value. Failures carry a code, plus server fields where the server sent them.
 */
package com.github.brasaza.unityamebame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import net.arnx.jsonic.JSON;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Sign-in, logout, account and profile driven as Unity drives them, and the login error paths they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.BrowserWebView.class)
public class SignInTest {

    /**
     * As a rule, the host boots before each test and shuts down after it, so every test starts
     * signed out against a fresh server.
     */
    @Rule
    public final UnityHost host = new UnityHost();

    /**
     * Starts a login with the given callback token and state s1, then lets the browser fetch every
     * queued page, which completes the login.
     */
    private void login(String token) throws Exception {
        host.run("ASUBindings.ASFoundationLoginWithParameters [\"" + token + "\",\"{\\\"state\\\":\\\"s1\\\"}\"]");
        host.run("!browse");
    }

    /**
     * Finds the last callback line for the token and decodes what follows its first comma. For
     * example, a line ending with "_OnCallback 1,{"error":null}" gives a map with a null error.
     * Returns null when no such callback was sent.
     */
    private Map<String, Object> callback(String token) {
        String line = host.last("UnitySendMessage AmebaSocial _OnCallback " + token + ",");
        return line == null ? null : JSON.<Map<String, Object>>decode(line.substring(line.indexOf(',') + 1));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> error(String token) {
        return (Map<String, Object>) callback(token).get("error");
    }

    /**
     * A void-free call prints RETURN followed by the value. An empty or "null" value means no
     * signed-in account.
     */
    private Map<String, Object> account() throws Exception {
        host.run("ASUBindings.ASFoundationGetCurrentAccount []");
        String json = host.last("RETURN ").substring("RETURN ".length());
        return json.length() == 0 || json.equals("null") ? null : JSON.<Map<String, Object>>decode(json);
    }

    /**
     * Calls the server directly with the token in an OAuth header. It returns the status and body
     * joined by a space, reading the error stream when the status is 400 or above.
     */
    private String api(String path, Object token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host.serverBase + path).openConnection();
        c.setRequestProperty("Authorization", "OAuth " + token);
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return c.getResponseCode() + " " + new String(in.readAllBytes(), "UTF-8");
    }

    /**
     * Reads a file from the app's private files directory, or null when it does not exist.
     */
    private static String file(String name) throws Exception {
        File f = RuntimeEnvironment.getApplication().getFileStreamPath(name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : null;
    }

    @Test
    public void loginOpensTheAuthorizePageAndReportsSuccess() throws Exception {
        login("1");
        String load = host.last("LOAD http://127.0.0.1:18765/dauth/authorize?");
        // The authorize URL must carry the dev client, the token response type, the passed state,
        // and the encoded login_success redirect on the server.
        assertTrue(load, load.contains("client_id=solvoria-dev-client") && load.contains("response_type=token")
                && load.contains("state=s1") && load.contains("redirect_uri=http%3A%2F%2F127.0.0.1%3A18765%2Foauth%2Flogin_success"));
        // A successful callback still has an error key, set to null.
        assertTrue(callback("1").containsKey("error"));
        assertNull(error("1"));
        assertEquals("DIALOG dismissed WebDialog", host.last("DIALOG"));
        assertEquals("FINISH SolvoriaAuthActivity", host.last("FINISH"));
    }

    @Test
    public void logoutAndLoginLogsOutFirstThenSignsIn() throws Exception {
        login("1");
        // Lets the main looper clock move forward 600 ms before the next login is started.
        host.run("!wait 600");
        int start = host.out.size();
        host.run("ASUBindings.ASFoundationLogoutAndLoginWithParameters [\"5\",\"{}\"]");
        host.run("!browse");
        List<String> after = host.out.subList(start, host.out.size());
        // Only the lines printed after the call are searched. The logout page is loaded as data
        // with the server's front path as its base.
        int logoutPage = after.indexOf("LOAD data base=http://127.0.0.1:18765/front/");
        int authorize = -1;
        // Keeps the index of the last authorize load, so the order check uses the sign-in that
        // followed the logout.
        for (int i = 0; i < after.size(); i++) {
            authorize = after.get(i).startsWith("LOAD http://127.0.0.1:18765/dauth/authorize?") ? i : authorize;
        }
        int result = after.indexOf(host.last("UnitySendMessage AmebaSocial _OnCallback 5,"));
        // The logout page must come before the authorize page, and both must come before the
        // callback.
        assertTrue(after.toString(), logoutPage >= 0 && logoutPage < authorize && authorize < result);
        assertNull(error("5"));
        assertEquals("u1001", account().get("userID"));
    }

    @Test
    public void logoutForgetsTheUser() throws Exception {
        login("1");
        Object token = account().get("accessToken");
        host.run("ASUBindings.ASFoundationLogout [\"2\"]");
        host.run("!browse");
        assertTrue(callback("2").containsKey("error"));
        assertNull(error("2"));
        assertNull(account());
        // Logout leaves the token file and the id file emptied rather than deleted.
        assertEquals("", file("Solvoria_OAuthToken_solvoria-dev-client"));
        assertEquals("", file("Id_solvoria-dev-client"));
        // The server itself no longer accepts the token issued before logout.
        assertTrue(api("/api/graph/me", token).startsWith("401 "));
    }

    @Test
    public void currentAccountHoldsTheIssuedTokenAndSurvivesARestart() throws Exception {
        assertNull(account());
        login("1");
        Map<String, Object> account = account();
        assertEquals("u1001", account.get("userID"));
        assertTrue(api("/api/graph/me", account.get("accessToken")).startsWith("200 "));
        assertTrue(((String) account.get("refreshToken")).length() > 0);
        assertTrue(((Number) account.get("expiresAt")).longValue() > System.currentTimeMillis());
        assertEquals(0, ((Number) account.get("neededAuthorizeType")).intValue());
        // The account also carries the session cookie the server set while the browser was signing
        // in.
        assertTrue(account.get("domainCookies").toString(), account.get("domainCookies").toString().contains("name=standin_sid"));
        // Finalise and initialise act as a restart. The account read back afterwards must equal
        // the one read before.
        host.run("ASUBindings.ASUFinalizeImmediately []");
        host.run("ASUBindings.ASUInitializeImmediately []");
        assertEquals(account, account());
    }

    @Test
    public void profileNeedsASignIn() throws Exception {
        host.run("ASUBindings.ASFoundationGetAmebaUser [\"3\"]");
        // Before any login, the profile call fails with 10008.
        assertEquals(10008, ((Number) error("3").get("code")).intValue());
        login("1");
        host.run("ASUBindings.ASFoundationGetAmebaUser [\"4\"]");
        Map<String, Object> user = callback("4");
        assertNull(user.get("error"));
        assertEquals("u1001", user.get("id"));
        assertEquals("Standin Taro", user.get("name"));
        assertEquals("male", user.get("gender"));
        assertEquals("ja_JP", user.get("locale"));
        assertEquals("http://127.0.0.1:18765/front/u1001", user.get("link"));
        assertEquals("Stand-in user one", user.get("description"));
        assertEquals("1990-04-01", user.get("birthday"));
    }

    @Test
    public void redirectErrorsAndUnknownTokensFailTheLogin() throws Exception {
        host.run("ASUBindings.ASFoundationLoginWithParameters [\"1\",\"{}\"]");
        // An error in the redirect fragment fails the login and passes the server's error fields
        // through, with the description URL-decoded.
        host.run("!page /oauth/login_success#error=access_denied&error_description=User%20denied");
        assertEquals(10008, ((Number) error("1").get("code")).intValue());
        assertEquals("access_denied", error("1").get("serverError"));
        assertEquals("User denied", error("1").get("serverErrorDescription"));
        host.run("!wait 600");
        host.run("ASUBindings.ASFoundationLoginWithParameters [\"2\",\"{}\"]");
        // A token the server never issued is rejected when it is checked, giving 10008 with HTTP
        // status 401, and no account is kept.
        host.run("!page /oauth/login_success#access_token=never-issued&refresh_token=r&expires_in=3600");
        assertEquals(10008, ((Number) error("2").get("code")).intValue());
        assertEquals(401, ((Number) error("2").get("httpStatusCode")).intValue());
        assertNull(account());
    }

    @Test
    public void cancelAndConflictFailTheLoginAndCloseTheirHosts() throws Exception {
        host.run("ASUBindings.ASFoundationLoginWithParameters [\"1\",\"{}\"]");
        // Pressing Back on the sign-in dialog cancels the login with 10001.
        host.run("!back");
        assertEquals(10001, ((Number) error("1").get("code")).intValue());
        host.run("!wait 600");
        host.run("ASUBindings.ASFoundationLoginWithParameters [\"2\",\"{}\"]");
        // A second login started while token 2 is still open fails with 10010. Browsing then
        // completes the first login, and only one activity stays open.
        host.run("ASUBindings.ASFoundationLoginWithParameters [\"3\",\"{}\"]");
        assertEquals(10010, ((Number) error("3").get("code")).intValue());
        host.run("!browse");
        assertNull(error("2"));
        assertEquals(1, host.activities.size());
    }

    @Test
    public void registerLinkContinuesOnlyOnTheRegistrationSite() throws Exception {
        host.run("ASUBindings.ASFoundationLoginWithParameters [\"1\",\"{}\"]");
        // the user taps the register link before the sign-in page has answered
        UnityHost.BrowserWebView.pending.clear();
        host.run("!page /front/regist/entry");
        // Opening the register entry loads it with a frmid query added.
        assertTrue(host.last("LOAD ").startsWith("LOAD http://127.0.0.1:18765/front/regist/entry?frmid=3419"));
        // Registration links arrive as new intents on the top activity. Only the URL on the
        // server's own registration path gets loaded.
        for (String url : new String[] {"http://elsewhere.example/regist", "http://127.0.0.1:18765/front/regist/confirm"}) {
            host.activities.get(host.activities.size() - 1).newIntent(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("amb10001dev://user.ameba.jp/register?url=" + Uri.encode(url))));
            host.settle();
        }
        assertNull(host.last("LOAD http://elsewhere.example"));
        assertEquals("LOAD http://127.0.0.1:18765/front/regist/confirm", host.last("LOAD "));
    }

    @Test
    public void loginAssociatesAnUnassociatedUser() throws Exception {
        login("1");
        // After login, the server reports the user as no longer unassociated.
        assertEquals("200 {\"unassociated\":\"false\"}", api("/api/bootstrap/status", account().get("accessToken")));
    }
}
