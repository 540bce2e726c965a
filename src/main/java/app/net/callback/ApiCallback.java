/*
 * Callback pair receiving either a response string or an error string.
 */
package app.net.callback;

public interface ApiCallback {

    void onSuccess(String response);

    void onFailure(String error);
}
