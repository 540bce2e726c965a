// Stand-in for Google Pay's CardRequirements: the card networks accepted.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.Collection;

public final class CardRequirements {
    final ArrayList<Integer> allowedCardNetworks = new ArrayList<>();

    private CardRequirements() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final CardRequirements requirements = new CardRequirements();

        /**
         * Unlike the SDK, there are no prepaid-card or billing-address options.
         */
        public Builder addAllowedCardNetworks(Collection<Integer> networks) {
            requirements.allowedCardNetworks.addAll(networks);
            return this;
        }

        public CardRequirements build() {
            return requirements;
        }
    }
}
