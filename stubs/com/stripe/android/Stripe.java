// Stand-in for the Stripe Android SDK's Stripe client: no Stripe server here, so a valid card gets a locally made
// token ("tok_" + random hex); the callback runs on the main thread.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.security.SecureRandom;

public class Stripe {
    public Stripe(Context context, String publishableKey) {
        if (publishableKey == null || publishableKey.trim().isEmpty() || publishableKey.startsWith("sk_")) {
            throw new IllegalArgumentException("Invalid Publishable Key");
        }
    }

    public void createToken(Card card, final TokenCallback callback) {
        final Token token;
        if (card.validateCard()) {
            byte[] bytes = new byte[12];
            new SecureRandom().nextBytes(bytes);
            StringBuilder id = new StringBuilder("tok_");
            for (byte b : bytes) id.append(String.format("%02x", b));
            token = Token.fromString("{\"id\":\"" + id + "\"}");
        } else {
            token = null;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token != null) callback.onSuccess(token);
            else callback.onError(new IllegalArgumentException("Your card's details are invalid"));
        });
    }
}
