// Stand-in for the Facebook SDK's GraphRequest: a "me" request answered from the test accounts that LoginManager
// registers (no Graph server here), with the fields the "fields" parameter asks for (id and name by default).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.TestAccounts;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        JSONObject me = null;
        // A token that is not the current one gives a null object, as in the SDK, but the response
        // here carries no error to read.
        JSONObject account = accessToken == null || accessToken != AccessToken.getCurrentAccessToken()
                ? null : TestAccounts.ACCOUNTS.get(accessToken.userId);
        if (account != null) {
            me = new JSONObject();
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                try {
                    me.putOpt(field.trim(), account.opt(field.trim()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        final JSONObject result = me;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) callback.onCompleted(result, new GraphResponse());
        });
    }
}
