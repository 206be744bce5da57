/*
 * Builds and fires the SDK's internal HTTP calls asynchronously through ApiExecutor, each with a
 * User-Agent header; most map the reply into the given type with one shared JsonicParser. The
 * graph/me and bootstrap calls target the API server and carry Accept-Encoding plus an
 * Authorization value from the Solvoria held here. getTicket posts to the DAUTH server with an
 * OAuth header built from the passed Solvoria's token, and the SSO calls and api() send only
 * User-Agent. Results and errors go only to the caller's listener, and nothing here waits for
 * them.
 */
package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.core.TicketResponse;
import com.solvoria.android.sdk.common.dto.AmebaUser;
import com.solvoria.android.sdk.common.dto.BootstrapStatus;
import com.solvoria.android.sdk.common.dto.GraphObject;
import com.solvoria.android.sdk.common.dto.SsocodeResponse;
import com.solvoria.android.sdk.common.dto.SsolgResponse;
import com.solvoria.android.sdk.common.http.ApiExecutor;
import com.solvoria.android.sdk.common.http.ApiRequest;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.json.JsonicParser;

/**
 * APIのうち内部で使用するAPIのみをまとめます。<br/>
 * 
 */
class InternalApi {
    static final String TAG = InternalApi.class.getSimpleName();

    private Solvoria mSolvoria;
    /**
     * One parser instance is reused for every typed reply made through this object.
     */
    private final JsonicParser mJsonicParser = new JsonicParser();

    /**
     * 各種API呼び出しの基点となるインスタンス
     * 
     * @param solvoria
     */
    InternalApi(Solvoria solvoria) {
        // Authorization for graph/me and the bootstrap calls comes from this instance. getTicket
        // uses the Solvoria passed to it instead.
        mSolvoria = solvoria;
    }

    /**
     * ログインユーザの情報を基本情報にアクセス制限してTypeマッピング
     * 
     * @param asyncResponseListener
     */
    public void graphMe(AsyncResponseListener<GraphObject> asyncResponseListener) {
        // Same request as graphMeByAmebaUser; only the class the reply is mapped to differs.
        internalGraphMe(asyncResponseListener, GraphObject.class);

    }

    /**
     * ログインユーザの情報をAmebaユーザ情報にアクセス制限してTypeマッピング
     * 
     * @param asyncResponseListener
     */
    public void graphMeByAmebaUser(AsyncResponseListener<AmebaUser> asyncResponseListener) {
        internalGraphMe(asyncResponseListener, AmebaUser.class);
    }

    /**
     * Shared by both graph/me variants: responseType decides the mapped class, and unlike the
     * other calls this request is built with useHttpClient().
     */
    private <T> void internalGraphMe(AsyncResponseListener<T> asyncResponseListener, Class<T> responseType) {
        ApiExecutor.get(
                ApiRequest.build(Constants.API_SERVER_URL + "graph/me")
                        .header("User-Agent", HttpHeader.getValueUserAgent())
                        .header("Accept-Encoding", HttpHeader.isAcceptGzip() ? HttpHeader.getValueAcceptGzip() : null)
                        .header("Authorization", HttpHeader.getValueAuthorize(mSolvoria)).useHttpClient().create(), responseType,
                mJsonicParser).executeAsync(
                asyncResponseListener);
    }

    /** ログイン済ユーザのbootstrap完了状態を返却します。（非同期） */
    public void bootstrapStatus(AsyncResponseListener<BootstrapStatus> asyncResponseListener) {
        // A reply of this type is what BootstrapStatusListener inspects for its unassociated flag.
        ApiExecutor.get(
                ApiRequest.build(Constants.API_SERVER_URL + "bootstrap/status")
                        .header("User-Agent", HttpHeader.getValueUserAgent())
                        .header("Accept-Encoding", HttpHeader.isAcceptGzip() ? HttpHeader.getValueAcceptGzip() : null)
                        .header("Authorization", HttpHeader.getValueAuthorize(mSolvoria)).create(), BootstrapStatus.class, mJsonicParser).executeAsync(
                asyncResponseListener);
    }

    /**
     * myapp=trueを指定してbootstrap完了します。（非同期）
     * 
     * @param asyncResponseListener
     */
    public void bootstrapAssociate(AsyncResponseListener<String> asyncResponseListener) {
        // The public form always sends myapp=true; the boolean overload is private, so no caller
        // outside this class can send false.
        bootstrapAssociate(true, asyncResponseListener);
    }

    /**
     * myappパラメータを指定してbootstrap完了します。（非同期）
     * 
     * @param isAmebaIcon
     * @param asyncResponseListener
     */
    private void bootstrapAssociate(boolean isAmebaIcon, AsyncResponseListener<String> asyncResponseListener) {
        // Unlike the other calls, no response type or parser is given here, and the listener is
        // typed to String. myapp is sent as the text "true" or "false" from String.valueOf.
        ApiExecutor.get(
                ApiRequest.build(Constants.API_SERVER_URL + "bootstrap/associate")
                        .header("User-Agent", HttpHeader.getValueUserAgent())
                        .header("Accept-Encoding", HttpHeader.isAcceptGzip() ? HttpHeader.getValueAcceptGzip() : null)
                        .header("Authorization", HttpHeader.getValueAuthorize(mSolvoria)).parameter("myapp", String.valueOf(isAmebaIcon)).create()).executeAsync(
                asyncResponseListener);
    }

    /**
     * SSOログインシーケンス用APIクライアント (チケットを取得する) http request ticket by Authorization in Header
     * 
     * @param solvoria
     * @param asyncResponseListener
     */
    void getTicket(final Solvoria solvoria, AsyncResponseListener<TicketResponse> asyncResponseListener) {
        String ticketUrl = Constants.DAUTH_SERVER_URL + "ticket";
        // The token is read once, up front. With no stored token the Authorization value becomes
        // null instead of an OAuth header, while client_id is still sent as a form field.
        OAuthToken oauthToken = solvoria.getOAuthToken();
        // A POST with a form-urlencoded body, for example client_id=abc, and an Authorization
        // value of "OAuth " followed by the access token.
        ApiExecutor.post(
                ApiRequest.build(ticketUrl)
                        .header("User-Agent", HttpHeader.getValueUserAgent())
                        .header("Accept-Encoding", HttpHeader.isAcceptGzip() ? HttpHeader.getValueAcceptGzip() : null)
                        .header("Authorization", oauthToken != null ? "OAuth " + oauthToken.getAccessToken() : null)
                        .parameter("client_id", solvoria.getClientId()).createFormUrlEncoded(), TicketResponse.class,
                mJsonicParser).executeAsync(asyncResponseListener);
    }

    /**
     * SSOログインシーケンス用APIクライアント (sessionをチェックする)
     * 
     * @param asyncResponseListener
     */
    void ssolg(AsyncResponseListener<SsolgResponse> asyncResponseListener) {
        // A GET to the DSSO server with no Authorization or Accept-Encoding header.
        String ssoUrl = Constants.DSSO_SERVER_URL + "sso/_lg";
        ApiExecutor.get(ApiRequest.build(ssoUrl).header("User-Agent", HttpHeader.getValueUserAgent()).create(), SsolgResponse.class, mJsonicParser).executeAsync(
                asyncResponseListener);
    }

    /**
     * SSOログインシーケンス用APIクライアント (認可済みクライアントを確認する)
     * 
     * @param token
     * @param sig
     * @param asyncResponseListener
     */
    void ssocode(String token, String sig, AsyncResponseListener<SsocodeResponse> asyncResponseListener) {
        String ssoUrl = Constants.DSSO_SERVER_URL + "sso/_code";
        // token and sig are sent as form fields in a POST body, with no null check on either here.
        ApiExecutor.post(
                ApiRequest.build(ssoUrl).header("User-Agent", HttpHeader.getValueUserAgent()).parameter("token", token).parameter("sig", sig).createFormUrlEncoded(),
                SsocodeResponse.class, mJsonicParser).executeAsync(asyncResponseListener);
    }

    /**
     * 指定URLのAPIを利用する
     * 
     * @param url
     * @param asyncResponseListener
     */
    void api(String url, AsyncResponseListener<SsocodeResponse> asyncResponseListener) {
        // The URL is used exactly as given, and the reply is always mapped to SsocodeResponse,
        // whatever endpoint it names.
        ApiExecutor.get(ApiRequest.build(url).header("User-Agent", HttpHeader.getValueUserAgent()).create(), SsocodeResponse.class, mJsonicParser).executeAsync(
                asyncResponseListener);
    }

}
