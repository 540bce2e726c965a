// Stand-in for the Stripe Android SDK's Token: read from its JSON form.
package com.stripe.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Token {
    private final String id;

    private Token(String id) {
        this.id = id;
    }

    public static Token fromString(String json) {
        try {
            String id = new JSONObject(json).optString("id");
            return id.isEmpty() ? null : new Token(id);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public String getId() {
        return id;
    }
}
