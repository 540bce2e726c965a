// Stand-in for Google Pay's IsReadyToPayRequest: the payment methods asked about.
package com.google.android.gms.wallet;

import java.util.ArrayList;

public final class IsReadyToPayRequest {
    final ArrayList<Integer> allowedPaymentMethods = new ArrayList<>();

    private IsReadyToPayRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final IsReadyToPayRequest request = new IsReadyToPayRequest();

        /**
         * Unlike the SDK, card networks cannot be added here.
         */
        public Builder addAllowedPaymentMethod(int paymentMethod) {
            request.allowedPaymentMethods.add(paymentMethod);
            return this;
        }

        public IsReadyToPayRequest build() {
            return request;
        }
    }
}
