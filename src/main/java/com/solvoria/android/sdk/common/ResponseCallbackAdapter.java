/*
 * Forwards an HTTP request's outcome to listener.loginFlow, reducing success to a bare signal and
 * failure to a SolvoriaHttpException.
 */
package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.exception.SolvoriaHttpException;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;

class ResponseCallbackAdapter
  implements AsyncResponseListener {
  final BootstrapStatusListener listener;

  ResponseCallbackAdapter(BootstrapStatusListener listener) {
    this.listener = listener;
  }

  public void onSuccess(Object result, Response response)
  {
    // The result must be a String, or the cast throws ClassCastException; neither the result nor
    // the response reaches the login flow.
    handleSuccess((String) result, response);
  }

  public void handleSuccess(String result, Response response) {
   listener.loginFlow.onRequestSucceeded();
  }

  /**
   * Transport errors are wrapped so the login flow always receives an SolvoriaHttpException.
   */
  public void onFailure(HttpRequestException error) {
   listener.loginFlow.onRequestFailed(new SolvoriaHttpException(error));
  }
}
