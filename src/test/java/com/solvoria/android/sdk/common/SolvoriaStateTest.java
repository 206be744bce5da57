/*
 * Checks two kinds of state held by the Solvoria singleton. Callback ids issued by Solvoria and
 * SolvoriaAdapter come from one shared registry, and each id fires at most one notification before
 * it is dropped. The OAuth token and the login user id are saved to per-client files that do not
 * contain the plain values. A corrupt token file is ignored on the next create, while the id file
 * still loads.
 */
package com.solvoria.android.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.github.brasaza.unityamebame.UnityHost;
import com.solvoria.android.sdk.common.exception.SolvoriaException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The callback registry and the encrypted token and id files of the booted SDK. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.BrowserWebView.class)
public class SolvoriaStateTest {

    @Rule
    public final UnityHost host = new UnityHost();

    @Test
    public void eachCallbackIsDeliveredOnceThroughEitherDoor() {
        final List<String> got = new ArrayList<String>();
        Solvoria.Callback<Object> callback = new Solvoria.Callback<Object>() {
            public void onSuccess(Object result) {
                got.add("ok " + result);
            }

            public void onFailure(SolvoriaException e) {
                got.add("fail " + e.getErrorCode());
            }
        };
        Solvoria solvoria = Solvoria.getInstance();
        // Registering the same callback twice, once through each entry point, yields two distinct
        // ids, and a notification through either class reaches it.
        long first = solvoria.registCallback(callback);
        long second = SolvoriaAdapter.getInstance().registCallback(callback);
        // Success "a" is delivered and consumes id first, so the adapter's failure and the later
        // success "b" for that id are dropped.
        solvoria.notifyCallbackSuccess(first, "a");
        SolvoriaAdapter.getInstance().notifyCallbackFailure(first, new SolvoriaException(1002, "late"));
        solvoria.notifyCallbackSuccess(first, "b");
        // For the second id, the failure arrives first and wins, so the success "c" sent through
        // the adapter is ignored.
        solvoria.notifyCallbackFailure(second, new SolvoriaException(1002, "cancelled"));
        SolvoriaAdapter.getInstance().notifyCallbackSuccess(second, "c");
        // An id that was never issued is ignored without throwing and adds nothing to got.
        solvoria.notifyCallbackSuccess(second + 1000, "unknown");
        // Exactly one entry per id, in delivery order, proves no notification was repeated across
        // the two classes.
        assertEquals(Arrays.asList("ok a", "fail 1002"), got);
    }

    @Test
    public void tokenFilesAreEncryptedAndUnreadableOnesAreIgnored() throws Exception {
        Solvoria solvoria = Solvoria.getInstance();
        // Distinct plain markers are used so that the raw file bytes can be searched for them
        // below.
        solvoria.setOAuthToken(new OAuthToken("plain-access", "plain-refresh", 4102444800000L));
        solvoria.setLoginUserId("plain-user");
        // Both file names end in the client id and are resolved in the app's private files
        // directory through getFileStreamPath.
        File tokenFile = RuntimeEnvironment.getApplication().getFileStreamPath("Solvoria_OAuthToken_" + solvoria.getClientId());
        File idFile = RuntimeEnvironment.getApplication().getFileStreamPath("Id_" + solvoria.getClientId());
        String token = new String(Files.readAllBytes(tokenFile.toPath()), "UTF-8");
        assertFalse(token, token.contains("plain-access") || token.contains("plain-refresh"));
        assertFalse(new String(Files.readAllBytes(idFile.toPath()), "UTF-8").contains("plain-user"));
        // Overwriting the token file with text the SDK did not produce makes it unreadable on the
        // next load.
        Files.write(tokenFile.toPath(), "bm90IGEgdG9rZW4gZmlsZSBhdCBhbGw=".getBytes("UTF-8"));
        // Destroying and recreating the instance forces both files to be read back from disk.
        Solvoria.destroy();
        solvoria = Solvoria.create(RuntimeEnvironment.getApplication());
        // The unreadable token comes back as null rather than an exception, and the id file still
        // loads on its own.
        assertNull(solvoria.getOAuthToken());
        assertEquals("plain-user", solvoria.getLoginUserId());
    }
}
