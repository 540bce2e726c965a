// Stand-in for Google Pay's PaymentData: the payment token a resolved request returns in its result Intent; no
// card info or shipping address is asked for.
package com.google.android.gms.wallet;

import android.content.Intent;

import com.google.android.gms.identity.intents.model.UserAddress;

public final class PaymentData {
    static final String EXTRA_TOKEN = "com.google.android.gms.wallet.PaymentData.token";
    private final PaymentMethodToken paymentMethodToken;

    PaymentData(String token) {
        this.paymentMethodToken = new PaymentMethodToken(token);
    }

    public static PaymentData getFromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        return token == null ? null : new PaymentData(token);
    }

    /**
     * Always null here; the library returns the card details that came with the payment.
     */
    public CardInfo getCardInfo() {
        return null;
    }

    /**
     * Always null here; the library returns the address when the request asked for one.
     */
    public UserAddress getShippingAddress() {
        return null;
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return paymentMethodToken;
    }
}
