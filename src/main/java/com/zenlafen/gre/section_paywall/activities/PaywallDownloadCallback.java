/*
 * Receives the result of Stripe card tokenization started by PaywallPurchaseListener: a failure
 * sends the dialog back to card entry, and a token goes with the listener's package id to
 * PaywallActivity.processPurchase.
 */
package com.zenlafen.gre.section_paywall.activities;

import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.zenlafen.gre.R;

class PaywallDownloadCallback implements TokenCallback {
	final PaywallPurchaseListener listener;

	PaywallDownloadCallback(PaywallPurchaseListener listener) {
		this.listener = listener;
	}

	@Override
	public void onError(Exception e) {
		listener.activity.paywallDialog.showCardInput();
		listener.activity.paywallDialog.setDoneClickable(true);
	}

	@Override
	public void onSuccess(Token data) {
		listener.activity.paywallDialog.setProcessingText((String) listener.activity.getResources().getText(R.string.downloading_content));
		listener.activity.processPurchase(data, listener.packId);
	}
}
