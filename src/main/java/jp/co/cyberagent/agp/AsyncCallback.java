package jp.co.cyberagent.agp;

/**
 * Receives the reply of an HttpsRequest on the UI thread (null when the request failed).
 */
public interface AsyncCallback {

    void onPostExecute(String result);
}
