// Stand-in for the Facebook SDK's LoginManager: a login signs in as the last registered test account (there is no
// Facebook server here), else fails with "Facebook is not available"; the result reaches the activity's
// onActivityResult, from where the CallbackManager passes it to the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.TestAccounts;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE = 0xface;
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    /** Test hook, not called by the app: registers an account that a login can sign in as. */
    public static void registerTestAccount(String id, String name, String email) {
        try {
            TestAccounts.ACCOUNTS.remove(id);
            TestAccounts.ACCOUNTS.put(id, new JSONObject().put("id", id).put("name", name).put("email", email));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else {
                AccessToken token = new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
            return true;
        });
    }

    /**
     * The permissions are ignored and no login screen is shown, while the SDK opens its login
     * activity and asks for just these permissions.
     */
    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        final Intent data = new Intent();
        String id = null;
        for (String key : TestAccounts.ACCOUNTS.keySet()) id = key;
        if (id == null) {
            data.putExtra("error", "Facebook is not available");
        } else {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder token = new StringBuilder("EAA");
            for (byte b : bytes) token.append(String.format("%02x", b));
            data.putExtra("access_token", token.toString()).putExtra("user_id", id);
        }
        // The result is handed to the activity's onActivityResult by reflection, with no activity
        // started for it, whereas in the SDK it comes back from the login activity.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onResult.setAccessible(true);
                onResult.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
