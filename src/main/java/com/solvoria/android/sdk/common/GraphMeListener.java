/*
 * Handles the graph/me reply during login. A user record stores the login user ID and may save it
 * for SSO; then, depending on Config.BOOTSTRAP_AUTO_EXECUTE, it either asks the LoginFlow for
 * bootstrap status or finishes login. A null body or a failure clears the stored OAuth token and
 * reports an error. The exception is the auth.notRegistered code, which instead loads the
 * registration page in the flow's WebView.
 */
package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.dto.ErrorObject;
import com.solvoria.android.sdk.common.dto.GraphObject;
import com.solvoria.android.sdk.common.exception.SolvoriaHttpException;
import com.solvoria.android.sdk.common.exception.UnauthorizedException;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.ErrorObjectParser;

class GraphMeListener implements AsyncResponseListener<GraphObject> {

    final LoginFlow loginFlow;

    GraphMeListener(LoginFlow flow) {
        loginFlow = flow;
    }

    @Override
    public void onSuccess(GraphObject response, com.solvoria.android.sdk.common.http.Response rawResponse) {
        handleGraphMeResponse(response, rawResponse);
    }

    /**
     * アクセストークンを使用して、 graph/me を実行すれば Ameba ユーザーの情報が取得できる
     */
    public void handleGraphMeResponse(GraphObject graphData, com.solvoria.android.sdk.common.http.Response res) {
        // The token is deleted before notifyError, so any handler of the error already sees no
        // stored token.
        if (graphData == null) {
            // response results is null
            Solvoria.getInstance().deleteOAuthToken();
            loginFlow.notifyError(new UnauthorizedException("graph/me response is null!"));
            return;
        }
        Solvoria.getInstance().setLoginUserId(graphData.id);
        // SSOの場合は成功時にユーザIDを保存する
        if (SsoHelper.isSsoLogin(loginFlow.loginType)
                || (loginFlow.ssoEnabled && SsoHelper.isSsoAvailable(loginFlow.loginType))) {
            // The ID is saved both for an SSO login type and when SSO is enabled on the flow and
            // available for its login type.
            loginFlow.ssoHelper.saveUserId();
        }
        AmLog.d(LoginFlow.TAG, "onHookRedirectUrl request graph/me response : %s", graphData);
        if (Config.BOOTSTRAP_AUTO_EXECUTE) {
            loginFlow.requestBootstrapStatus();
        } else {
            loginFlow.finishLogin();
        }
    }

    @Override
    public void onFailure(HttpRequestException e) {
        ErrorObject errorObj = ErrorObjectParser.parseErrorObject(e);
        if (errorObj != null && "auth.notRegistered".equals(errorObj.getCode())) {
            // 未登録の場合のエラーなので
            // 正常系フローとして取り扱う
            String url = AuthUrls.buildRegisterPageUrl();
            loginFlow.webView.loadUrl(url);
            AmLog.d(LoginFlow.TAG, "auth.notRegistered and loadUrl #register.");

            // This path keeps the OAuth token, unlike every other failure here, and records a
            // PROFILE_ENTRY KPI action.
            KpiTracker.sendAction(KpiTracker.KpiAction.PROFILE_ENTRY);
        } else {
            // response error
            Solvoria.getInstance().deleteOAuthToken();
            loginFlow.notifyError(new SolvoriaHttpException(e));
        }
    }

}
