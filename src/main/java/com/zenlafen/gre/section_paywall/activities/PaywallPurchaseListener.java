/*
 * Handles the paywall dialog's results for one package: 2 closes the paywall, 1 validates the
 * entered card and tokenizes it through Stripe, and 3 launches Google Pay with the stored price.
 * Other result codes are ignored.
 */
package com.zenlafen.gre.section_paywall.activities;

import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.zenlafen.gre.helpers.AppConfig;

import app.paywall.dialog.PaywallDialog;

class PaywallPurchaseListener implements PaywallDialog.PaywallDialogCallback {
	final PaywallActivity activity;
	final int packId;
	final Double price;

	PaywallPurchaseListener(PaywallActivity activity, int packId, Double price) {
		this.activity = activity;
		this.packId = packId;
		this.price = price;
	}

	@Override
	public void onResult(int result, Card payload) {
		switch (result) {
			// dialog cancelled
			case 2:
				activity.onBackPressed();
				break;
			// pay with the entered card
			case 1:
				// If Stripe setup throws, the done button is re-enabled but the processing view
				// stays shown.
				activity.paywallDialog.showProcessing();
				if (payload != null && payload.validateCard()) {
					try {
						Stripe sender = new Stripe(activity, AppConfig.STRIPE_PUBLISHABLE_KEY);
						sender.createToken(payload, new PaywallDownloadCallback(this));
					} catch (Exception e) {
						e.printStackTrace();
						activity.paywallDialog.setDoneClickable(true);
					}

				} else {
					// A null or invalid card goes straight back to card entry without contacting
					// Stripe.
					activity.paywallDialog.setDoneClickable(true);
					activity.paywallDialog.showCardInput();
				}
				break;
			// pay with Google Pay
			case 3:
				activity.launchGooglePay(price);
				break;
		}
	}
}
