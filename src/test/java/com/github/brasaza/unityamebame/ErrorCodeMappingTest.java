/*
 * Checks that createCallError turns each SDK exception type into the numeric code that Unity
 * receives. It also checks that server error fields and the HTTP status are carried along, and
 * that null input gives null.
 */
package com.github.brasaza.unityamebame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.WebViewClient;

import com.solvoria.android.sdk.common.exception.AuthorizationException;
import com.solvoria.android.sdk.common.exception.ConflictAuthorizationException;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.SolvoriaHttpException;
import com.solvoria.android.sdk.common.exception.SsoInvalidAppException;
import com.solvoria.android.sdk.common.exception.UnauthorizedException;
import com.solvoria.android.sdk.common.exception.WebViewErrorException;
import com.solvoria.android.sdk.common.http.HttpRequestException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each SDK exception reaches Unity with the ASFoundation code ASUStructs maps it to. */
@RunWith(RobolectricTestRunner.class)
public class ErrorCodeMappingTest {

    /**
     * Shortens each assertion to the code of the CallError built for the exception.
     */
    private static int code(SolvoriaException e) {
        return ASUStructs.createCallError(e).code;
    }

    @Test
    public void eachExceptionMapsToItsCode() {
        // A transport failure, a WebView host-lookup error and an unauthorised call all map to
        // 10008.
        assertEquals(10008, code(new SolvoriaHttpException(new HttpRequestException("offline"))));
        assertEquals(10008, code(new WebViewErrorException(WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "http://x/")));
        assertEquals(10008, code(new UnauthorizedException("Not signed in.")));
        // A plain SolvoriaException carrying 1002 maps to 10001, while one with only a message
        // falls back to 10000.
        assertEquals(10001, code(new SolvoriaException(1002, "User cancelled.")));
        assertEquals(10010, code(new ConflictAuthorizationException("conflict")));
        assertEquals(10010, code(new SsoInvalidAppException("invalid app")));
        assertEquals(10000, code(new SolvoriaException("other")));
        // An authorization error also maps to 10008, keeps its code name, and passes the server's
        // error and description through unchanged.
        ASUStructs.CallError error = ASUStructs.createCallError(new AuthorizationException("access_denied", "denied"));
        assertEquals(10008, error.code);
        assertEquals("ASFoundationStatusError", error.codeStr);
        assertEquals("access_denied", error.serverError);
        assertEquals("denied", error.serverErrorDescription);
        // A failure with no HTTP response reports -1 as its status code.
        assertEquals(-1, ASUStructs.createCallError(new SolvoriaHttpException(new HttpRequestException("offline"))).httpStatusCode);
        assertNull(ASUStructs.createCallError(null));
    }
}
