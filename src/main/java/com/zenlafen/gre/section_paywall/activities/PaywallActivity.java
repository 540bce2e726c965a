/*
 * Shows a subscription paywall: a ViewPager of feature pages whose background blends between four
 * colors, plus package cards that start a purchase. In purchase mode a card click records the
 * package, asks Google Pay whether it can pay, and opens a PaywallDialog wired to
 * PaywallPurchaseListener. That dialog either tokenizes an entered card through Stripe or launches
 * Google Pay, whose result comes back through onActivityResult. Both paths end in processPurchase,
 * which sends the token and package id to the server and, on success, applies and caches the
 * returned catalog off the main thread. In download mode the card calls processPurchase directly,
 * with no token, for the pack id from getPurchasedPackId.
 */
package com.zenlafen.gre.section_paywall.activities;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.CardRequirements;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.zenlafen.gre.R;
import com.zenlafen.gre.helpers.AppConfig;
import com.zenlafen.gre.helpers.DataSyncer;
import com.zenlafen.gre.helpers.IntercomHelper;
import com.zenlafen.gre.helpers.database.AppDatabaseHelper;
import com.zenlafen.gre.helpers.model.Grade;

import app.net.callback.ApiCallback;
import app.network.NetworkCaller;
import app.paywall.pager.PaywallModePagerAdapter;
import app.paywall.dialog.PaywallDialog;
import data.local.prefs.PreferenceStore;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class PaywallActivity extends AppCompatActivity {
	/**
	 * Created either by showPaywallDialog, with a PaywallPurchaseListener, or lazily by
	 * processPurchase; PaywallPurchaseListener and PaywallDownloadCallback reach into this field,
	 * so it must be set before they run.
	 */
	PaywallDialog paywallDialog;

	/**
	 * Read from the intent extras in onCreate; showDownload picks download mode over purchase mode
	 * and skips the paid-user bookkeeping after a successful purchase.
	 */
	public boolean showDownload = false;
	public boolean isExpired = false;
	/**
	 * Package id chosen by the last card click; -1 means none, and onActivityResult will not
	 * submit a Google Pay token until it is set.
	 */
	int selectedPackageId = -1;
	ImageView bullet1, bullet2, bullet3, bullet4;
	ArgbEvaluator argbEvaluator;
	ViewPager viewPager;
	int unlockColor, verbalColor, writingColor, quantitativeColor;

	// Google Pay
	/**
	 * A client for interacting with the Google Pay API.
	 */
	PaymentsClient paymentsClient;

	/**
	 * Codes passed to PaywallDialog.showResult; DIALOG_TYPE_PAYWALL is the dialog mode, not a
	 * result, and DIALOG_CANCELLED is the cancel result (2) the dialog hands its callback, never a
	 * mode, so the dialog's Google Pay button stays hidden.
	 */
	public static int DIALOG_PURCHASE_COMPLETE = 3,
			DIALOG_DOWNLOAD_STARTED = 4,
			DIALOG_VERIFIED = 5,
			DIALOG_FAILED = 6,
			DIALOG_RESERVED = 7,
			DIALOG_TYPE_PAYWALL = 8,
			DIALOG_CANCELLED = 2;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one launchGooglePay passes to AutoResolveHelper.resolveTask.
		switch (requestCode) {
			case 1:
				switch (resultCode) {
					case Activity.RESULT_OK:
						final PaymentData paymentData = PaymentData.getFromIntent(data);
						paymentData.getCardInfo();
						paymentData.getShippingAddress();

						// The tokenization parameters name Stripe as the gateway, so the Google
						// Pay token string is parsed as a Stripe Token here.
						Token token = Token.fromString(paymentData.getPaymentMethodToken().getToken());
						if (token != null && selectedPackageId != -1) {
							processPurchase(token, selectedPackageId);
						}
						break;
					// Cancel and error end the flow here, with no purchase request and no dialog
					// change.
					case Activity.RESULT_CANCELED:
						break;
					case AutoResolveHelper.RESULT_ERROR:
						AutoResolveHelper.getStatusFromIntent(data);
						break;
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_paywall_screen);
		showDownload = getIntent().getBooleanExtra("showDownload", false);
		isExpired = getIntent().getBooleanExtra("isExpired", false);
		bullet1 = findViewById(R.id.imageViewBullet1);
		bullet2 = findViewById(R.id.imageViewBullet2);
		bullet3 = findViewById(R.id.imageViewBullet3);
		bullet4 = findViewById(R.id.imageViewBullet4);

		unlockColor = getResources().getColor(R.color.unlock_color);
		verbalColor = getResources().getColor(R.color.verbal_color);
		writingColor = getResources().getColor(R.color.writing_color);
		quantitativeColor = getResources().getColor(R.color.quantitative_color);

		Integer[] colors = new Integer[]
				{
						unlockColor,
						verbalColor,
						writingColor,
						quantitativeColor,
				};

		// isExpired wins over showDownload: expired gives mode 2, download-only mode 3, otherwise
		// 0.
		PaywallModePagerAdapter pagerAdapter = new PaywallModePagerAdapter(PaywallActivity.this, isExpired ? 2 : (showDownload ? 3 : 0));

		if (getResources().getBoolean(R.bool.is_landscape)) {
			((LinearLayout) findViewById(R.id.pay_button_container)).setOrientation(LinearLayout.HORIZONTAL);
		}
		// Runs before the pager is set up and decides whether paymentsClient exists for the card
		// click handlers.
		setupPaywallMode();

		argbEvaluator = new ArgbEvaluator();
		viewPager = findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Blends from the current page's color toward the next by the scroll fraction;
				// e.g. position 1 at offset 0.5 gives the color halfway between verbal and
				// writing. Both bounds keep position + 1 inside the four-entry colors array and
				// inside the adapter's pages.
				if (position < pagerAdapter.getCount() - 1 && position < colors.length - 1) {
					findViewById(R.id.rootView).setBackgroundColor((Integer) argbEvaluator
							.evaluate(positionOffset, colors[position], colors[position + 1]));
				} else if (position > 0) {
					// Past the last blendable page the background stays at the final color;
					// position 0 with no page after it matches neither branch and leaves the
					// background unchanged.
					findViewById(R.id.rootView).setBackgroundColor(colors[colors.length - 1]);
				}
			}

			@Override
			public void onPageSelected(int position) {
				// Positions 0 to 2 highlight their own bullet; any position from 3 up highlights
				// the fourth.
				if (position == 0) {
					bullet1.setBackground(getResources().getDrawable(R.drawable.progress_selected));
					bullet2.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
					bullet3.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
					bullet4.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
				} else if (position == 1) {
					bullet1.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
					bullet2.setBackground(getResources().getDrawable(R.drawable.progress_selected));
					bullet3.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
					bullet4.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
				} else if (position == 2) {
					bullet1.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
					bullet2.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
					bullet3.setBackground(getResources().getDrawable(R.drawable.progress_selected));
					bullet4.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
				} else {
					bullet1.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
					bullet2.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
					bullet3.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
					bullet4.setBackground(getResources().getDrawable(R.drawable.progress_selected));
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// In expired or download mode the bullets are hidden and the background is fixed to the
		// unlock color, overriding the pager's scroll coloring until a scroll event fires.
		if (isExpired || showDownload) {
			bullet1.setVisibility(View.GONE);
			bullet2.setVisibility(View.GONE);
			bullet3.setVisibility(View.GONE);
			bullet4.setVisibility(View.GONE);
			findViewById(R.id.rootView).setBackgroundColor(unlockColor);
		}

		if (showDownload) {
			findViewById(R.id.textViewUpgrade).setVisibility(View.GONE);
		}

		((ImageView) findViewById(R.id.imageViewClose)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	private void setupPaywallMode() {
		if (showDownload) {
			setupDownloadMode();
		} else {
			setupPurchaseMode();
		}
	}

	/**
	 * Hides the first package and shows the download view; the pack id is read once here and
	 * reused by every click.
	 */
	private void setupDownloadMode() {
		findViewById(R.id.cardViewUnlockEverything).setVisibility(View.GONE);
		findViewById(R.id.packagePrice1).setVisibility(View.GONE);
		findViewById(R.id.packageDesc1).setVisibility(View.GONE);
		findViewById(R.id.download).setVisibility(View.VISIBLE);
		final int purchasedPackId = AppDatabaseHelper.getInstance(PaywallActivity.this).getPurchasedPackId();

		findViewById(R.id.cardViewUnlockPremium).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A null token becomes an empty token string in processPurchase.
				processPurchase(null, purchasedPackId);
			}
		});
	}

	private void setupPurchaseMode() {
		Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder()
				.setEnvironment(WalletConstants.ENVIRONMENT_TEST)
				.build();

		paymentsClient = Wallet.getPaymentsClient(this, walletOptions);
		// Needs at least two packages, since entries 0 and 1 are read without a size check.
		final ArrayList<Grade> packages = AppDatabaseHelper.getInstance(getApplicationContext()).getProductPackages();

		((TextView) findViewById(R.id.packageDesc1)).setText(packages.get(0).getGradeName());
		((TextView) findViewById(R.id.packagePrice1)).setText(String.format(getResources().getString(R.string.paywall_dollar), String.valueOf(packages.get(0).getGradeValue() / 100d)) + "/month");

		((TextView) findViewById(R.id.packageDesc2)).setText(packages.get(1).getGradeName());
		((TextView) findViewById(R.id.packagePrice2)).setText(String.format(getResources().getString(R.string.paywall_dollar), String.valueOf(packages.get(1).getGradeValue() / 100d)) + "/month");

		// If the first package's id is 32 it is the best deal, otherwise the second package is.
		int bestDealId = packages.get(0).getGradeID() == 32 ? 0 : 1;
		// The best deal's total is spread over six months: 5994 cents gives 5994 / 600 = 9.99 per
		// month, formatted by df with two decimals.
		double bestDealPrice = packages.get(bestDealId).getGradeValue() / (100d * 6d);
		DecimalFormat df = new DecimalFormat("#0.00");

		((TextView) findViewById(bestDealId == 1 ? R.id.packagePrice2 : R.id.packagePrice1)).setText("$" + df.format(bestDealPrice) + "/month");
		((TextView) findViewById(bestDealId == 1 ? R.id.packageDesc2 : R.id.packageDesc1)).setText(packages.get(bestDealId).getGradeName() + "*");
		((TextView) findViewById(R.id.paywall_disclaimer)).setAlpha(0.5f);
		((TextView) findViewById(R.id.paywall_disclaimer)).setVisibility(View.VISIBLE);
		if (getResources().getBoolean(R.bool.is_landscape)) {
			((TextView) findViewById(R.id.paywall_disclaimer)).setText(AppConfig.PAYWALL_DISCLAIMER.replace("\n", ""));
		} else {
			// Physical screen height in inches is pixels over vertical dpi; e.g. 1920 / 420 ≈
			// 4.57.
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int heightPixels = metrics.heightPixels; // Window height in pixels

			float heightDpi = metrics.ydpi;

			// Convert to inches
			double heightInches = (double) heightPixels / heightDpi;

			int screenSize = (getResources().getConfiguration().screenLayout &
					Configuration.SCREENLAYOUT_SIZE_MASK);
			// Phones at least 4.5 inches tall that are not XLARGE get 20dp of extra space above
			// the disclaimer.
			if (screenSize != Configuration.SCREENLAYOUT_SIZE_XLARGE && heightInches >= 4.5) {
				((TextView) findViewById(R.id.paywall_disclaimer)).setPadding(0, AppConfig.dpToPx(getApplicationContext(), 20), 0, 0);
			}
			((TextView) findViewById(R.id.paywall_disclaimer)).setText(AppConfig.PAYWALL_DISCLAIMER);
		}

		IntercomHelper.logPackageInfoViewed();

		findViewById(R.id.cardViewUnlockPremium).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The package is recorded before the Google Pay check so onActivityResult can
				// submit it later; the second card does the same for package 1.
				selectedPackageId = packages.get(0).getGradeID();
				Double packageValue = packages.get(0).getGradeValue() / 100d;
				checkReadyToPay(packages.get(0).getGradeID(), packageValue);
			}
		});

		findViewById(R.id.cardViewUnlockEverything).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedPackageId = packages.get(1).getGradeID();
				Double packageValue = packages.get(1).getGradeValue() / 100d;
				checkReadyToPay(packages.get(1).getGradeID(), packageValue);
			}
		});
	}

	/**
	 * Runs applyCatalogResponse on an IO thread and reports back on the main thread: any emitted
	 * value shows the verified state, and an exception thrown while applying shows the failed
	 * state.
	 */
	void verifyAndCacheCatalog(final String response) {
		final PreferenceStore pref = new PreferenceStore(this);
		final AppDatabaseHelper db = AppDatabaseHelper.getInstance(this);

		Observable.fromCallable(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return applyCatalogResponse(response, pref, db);
			}
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Boolean>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onNext(Boolean applyResponseSuccess) {
						paywallDialog.showResult(DIALOG_VERIFIED);
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						paywallDialog.showResult(DIALOG_FAILED);
					}

					@Override
					public void onComplete() {

					}
				});
	}

	/**
	 * Caches the catalog only when DataSyncer accepts the response, but returns true in both
	 * cases, so the caller cannot tell them apart.
	 */
	Boolean applyCatalogResponse(String response, PreferenceStore pref, AppDatabaseHelper db) {
		if (new DataSyncer().applyResponse(response, db, 2)) {
			new DataSyncer().cacheCatalog(pref, db);
		}
		return true;
	}

	final void processPurchase(Token data, final int packId) {
		if (paywallDialog == null) {
			// This dialog exists only when processPurchase runs without showPaywallDialog
			// (download mode); its callback handles only the cancel result 2.
			paywallDialog = new PaywallDialog(this, DIALOG_TYPE_PAYWALL, 0d, new PaywallDialog.PaywallDialogCallback() {
				@Override
				public void onResult(int result, Card payload) {
					// 2: dialog cancelled
					if (result == 2) {
						onBackPressed();
					}
				}
			});
			try {
				paywallDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The dialog may already be open from the card flow; show() failures are swallowed so the
		// request still goes out.
		if (!paywallDialog.isShowing()) {
			try {
				paywallDialog.show();
			} catch (Exception e) {
			}
		}

		paywallDialog.showProcessing();

		// Empty when no Stripe token is available, as in download mode.
		String token = "";
		if (data != null) {
			token = data.getId();
		}
		NetworkCaller caller = new NetworkCaller(this);
		String pId = String.valueOf(packId);
		caller.sendRequest(6, new ApiCallback() {

			@Override
			public void onSuccess(String response) {
				if (paywallDialog != null) {
					paywallDialog.showResult(DIALOG_PURCHASE_COMPLETE);
					// Purchase-mode success turns off the download prompt preference and marks the
					// user as paid before the catalog is applied.
					if (!showDownload) {
						new PreferenceStore(getApplicationContext()).putBoolean(AppConfig.PREF_SHOW_DOWNLOAD_PROMPT, false);
						IntercomHelper.setPaidUser(true);
					}
					verifyAndCacheCatalog(response);
				}
			}

			@Override
			public void onFailure(String error) {
				if (paywallDialog != null) {
					paywallDialog.showResult(DIALOG_DOWNLOAD_STARTED);
				}

			}
		}, token, pId);
	}

	/**
	 * Replaces any existing dialog with one whose listener carries this package's id and price for
	 * later Stripe or Google Pay steps.
	 */
	private void showPaywallDialog(int mode, int packId, Double packagePrice) {
		paywallDialog = new PaywallDialog(this, mode, packagePrice, new PaywallPurchaseListener(this, packId, packagePrice));
		try {
			paywallDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			paywallDialog.show();
		} catch (Exception e) {
		}
	}

	private void checkReadyToPay(final int packId, final Double packagePrice) {
		IsReadyToPayRequest.Builder readyToPayBuilder = IsReadyToPayRequest.newBuilder();
		readyToPayBuilder.addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD);
		readyToPayBuilder.addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD);

		IsReadyToPayRequest request = readyToPayBuilder.build();
		// The readiness answer does not change the outcome: both true and false open the same
		// paywall dialog, and only an ApiException leaves it closed after printing the trace.
		paymentsClient.isReadyToPay(request).addOnCompleteListener(
				new OnCompleteListener<Boolean>() {
					public void onComplete(Task<Boolean> task) {
						try {
							boolean result =
									task.getResult(ApiException.class);
							if (result) {
								showPaywallDialog(DIALOG_TYPE_PAYWALL, packId, packagePrice);
							} else {
								showPaywallDialog(DIALOG_TYPE_PAYWALL, packId, packagePrice);
							}
						} catch (ApiException exception) {
							exception.printStackTrace();
						}
					}
				});

	}

	/**
	 * AutoResolveHelper shows the Google Pay sheet and delivers its result to onActivityResult
	 * under request code 1.
	 */
	final void launchGooglePay(Double packagePriceAmount) {
		PaymentDataRequest request = buildPaymentDataRequest(packagePriceAmount);
		if (request != null) {
			AutoResolveHelper.resolveTask(
					paymentsClient.loadPaymentData(request), this, 1);
		}
	}

	private PaymentDataRequest buildPaymentDataRequest(Double packageValue) {
		PaymentDataRequest.Builder request =
				PaymentDataRequest.newBuilder();
		TransactionInfo.Builder transactionInfo = TransactionInfo.newBuilder();
		transactionInfo.setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL);
		// The Double price is sent as its String.valueOf text, e.g. 49.99 becomes "49.99", in US
		// dollars with a final status.
		transactionInfo.setTotalPrice(String.valueOf(packageValue));
		transactionInfo.setCurrencyCode("USD");
		request.setTransactionInfo(transactionInfo.build());

		request.addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD);
		request.addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD);

		CardRequirements.Builder cb = CardRequirements.newBuilder();
		ArrayList<Integer> allowedNetworks = new ArrayList<>(Arrays.asList(
				WalletConstants.CARD_NETWORK_AMEX,
				WalletConstants.CARD_NETWORK_DISCOVER,
				WalletConstants.CARD_NETWORK_VISA,
				WalletConstants.CARD_NETWORK_MASTERCARD));
		cb.addAllowedCardNetworks(allowedNetworks);
		request.setCardRequirements(cb.build());


		request.setPaymentMethodTokenizationParameters(buildTokenizationParams());
		return request.build();
	}

	/**
	 * Tells Google Pay to tokenize through Stripe with the app's publishable key, giving the
	 * Stripe token that onActivityResult parses.
	 */
	private PaymentMethodTokenizationParameters buildTokenizationParams() {
		PaymentMethodTokenizationParameters.Builder base = PaymentMethodTokenizationParameters.newBuilder();
		base.setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY);
		base.addParameter("gateway", "stripe");
		base.addParameter("stripe:publishableKey", AppConfig.STRIPE_PUBLISHABLE_KEY);
		base.addParameter("stripe:version", "5.1.0");
		return base.build();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
