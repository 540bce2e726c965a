/*
 * Shows the user's purchase history and current plan, and lets them cancel or restart a
 * subscription. onCreate binds the views and then requests the history. The success callback fills
 * planName, purchaseDate, active and cancellationMessage from the first purchase row and then
 * calls updateUi, which reads those fields, so they must be set before it runs. Cancelling goes
 * through a confirmation dialog and a second request. A stored preference flag records the
 * cancellation, so the message survives reloads until the server reports the plan inactive.
 * Returning from the paywall reloads the history.
 */
package com.zenlafen.gre.section_generic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.zenlafen.gre.R;
import com.zenlafen.gre.helpers.AppConfig;
import com.zenlafen.gre.section_paywall.activities.PaywallActivity;

import app.nav.listener.PositionListener;
import app.belnofen.DrillDialog;
import app.net.callback.ApiCallback;
import app.network.NetworkCaller;
import data.local.prefs.PreferenceStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CancelSubscription extends AppCompatActivity {

    LinearLayout paymentHistoryLayout;
    CardView restartSubscriptionCard;
    TextView lastSignUpDate, currentPlan, subscribeText, validSubscriptionMessage;
    TextView cancelButton;
    ScrollView parentScrollView;
    String planName, purchaseDate;
    /**
     * Set from the first purchase row. It stays false when the history is empty or no array comes
     * back, which makes updateUi offer the restart card instead of the cancel button.
     */
    boolean active = false;
    /**
     * Filled only when the history has rows, and shown as is by updateUi and the cancel callback,
     * so with no rows the message is empty.
     */
    String cancellationMessage = "";
    /**
     * Request code for the paywall launch; onActivityResult matches it to reload the history
     * whatever the result code.
     */
    private static int paywallRequestCode = 1;

    /**
     * Shows the loading overlay, sends the cancel request, and hides the overlay again on the
     * failure path and after the success path, including when the response fails to parse.
     */
    private void cancelSubscription() {
        NetworkCaller networkCaller = new NetworkCaller(getApplicationContext());
        findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
        // request type 12: cancel the current subscription
        networkCaller.sendRequest(12, new ApiCallback() {
            @Override
            public void onFailure(String responseText) {
                Log.e("CancelSubscription", responseText);
                Toast.makeText(getApplicationContext(), AppConfig.ERROR_MESSAGE, Toast.LENGTH_SHORT).show();
                findViewById(R.id.loadingView).setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String responseText) {
                JSONObject jsonResponse;
                try {
                    jsonResponse = new JSONObject(responseText);
                    Log.e("CancelSubscription", responseText);
                    // Only an explicit true success flag counts; a missing or false flag leaves
                    // the screen unchanged apart from hiding the overlay.
                    if (jsonResponse.optBoolean("success", false)) {
                        PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
                        // This flag is what makes updateUi keep showing the cancellation message
                        // on later loads while the server still reports the plan active.
                        preferenceStore.putBoolean(AppConfig.SUBSCRIPTION_CANCELED_KEY, true);
                        cancelButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out));
                        cancelButton.setVisibility(View.GONE);
                        validSubscriptionMessage.setText(cancellationMessage);
                        validSubscriptionMessage.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
                        validSubscriptionMessage.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                findViewById(R.id.loadingView).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reparses a yyyy-MM-dd string. Index 0 gives the short MM/dd/yy form used in history rows,
     * and any other index gives the month-name form with a trailing space. On a parse failure,
     * including an empty string, the input is returned unchanged.
     */
    private String formatDate(String date, int index) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat outputFormat = new SimpleDateFormat(index == 0 ? "MM/dd/yy" : "MMM dd, yyyy ");
        String result = date;
        try {
            Date d = inputFormat.parse(date);
            result = outputFormat.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches the purchase history for the stored email (empty if none is saved) and rebuilds the
     * screen from it. A failed request shows the error toast and leaves the screen through
     * onBackPressed.
     */
    private void loadPurchaseHistory() {
        PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
        String requestEmail = preferenceStore.getString(AppConfig.USER_EMAIL_KEY, "");
        NetworkCaller networkCaller = new NetworkCaller(getApplicationContext());
        // request type 11: purchase history
        networkCaller.sendRequest(11, new ApiCallback() {
            @Override
            public void onFailure(String responseText) {
                Log.e("CancelSubscription", responseText);
                Toast.makeText(getApplicationContext(), AppConfig.ERROR_MESSAGE, Toast.LENGTH_SHORT).show();
                onBackPressed();
            }

            @Override
            public void onSuccess(String responseText) {
                Log.e("CancelSubscription", responseText);
                try {
                    JSONObject jsonResponse = new JSONObject(responseText);
                    int rowCount = 0;
                    JSONArray purchases = null;
                    // Without a true success flag, purchases stays null, so the rows are left as
                    // they were, but updateUi still runs with the current field values.
                    if (jsonResponse.optBoolean("success", false)) {
                        purchases = jsonResponse.getJSONArray("purchases");
                    }
                    if (purchases != null) {
                        // Old rows are cleared first because this also runs again after returning
                        // from the paywall.
                        paymentHistoryLayout.removeAllViews();
                        rowCount = purchases.length();
                        if (rowCount == 0) {
                            active = false;

                            subscribeText.setText("Subscribe Now");
                            parentScrollView.setVisibility(View.GONE);
                            findViewById(R.id.noPurchasesView).setVisibility(View.VISIBLE);
                        } else {
                            subscribeText.setText("Restart Subscription");
                            parentScrollView.setVisibility(View.VISIBLE);
                            findViewById(R.id.noPurchasesView).setVisibility(View.GONE);

                            //retrieve first row
                            JSONObject purchaseDetail = new JSONObject(purchases.getString(0));
                            purchaseDate = formatDate(purchaseDetail.optString("purchase_date", ""), 1);
                            planName = purchaseDetail.optString("name", "");
                            // Any name not starting with Monthly, including an empty one, is shown
                            // as 6-month.
                            planName = planName.startsWith("Monthly") ? "1-month" : "6-month";

                            // optBoolean without a default gives false when the key is missing.
                            active = purchaseDetail.optBoolean("active");

                            //set cancellation message
                            cancellationMessage = "Your subscription has been canceled. You will continue to have premium access until the end of this billing cycle on " + formatDate(purchaseDetail.optString("expiry_date", ""), 1) + ".";
                            // Every row, row 0 included, becomes a history entry with its short
                            // date and price.
                            for (int i = 0; i < rowCount; i++) {
                                purchaseDetail = new JSONObject(purchases.getString(i));
                                // optDouble yields NaN for a missing price, which then prints as
                                // $NaN.
                                Double price = purchaseDetail.optDouble("price");
                                String date = purchaseDetail.optString("purchase_date");
                                View subView = createPaymentRow(formatDate(date, 0), price.toString());
                                paymentHistoryLayout.addView(subView);
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after empty and non-empty lists and after a JSON error alike, so listeners
                // and visibility always follow the latest field values.
                updateUi();
            }
        }, requestEmail);
    }

    private View createPaymentRow(String date, String amount) {
        View subView = getLayoutInflater().inflate(R.layout.list_item_payment_history, null);
        TextView dateText = subView.findViewById(R.id.paymentDate);
        dateText.setText(date);
        TextView amountText = subView.findViewById(R.id.paymentAmount);
        // The amount is Double.toString output, so a price of 10 shows as $10.0 and 9.99 as $9.99.
        amountText.setText("$" + amount);
        return subView;
    }

    /**
     * Must run before loadPurchaseHistory, since the network callbacks and updateUi use these
     * fields.
     */
    private void bindViews() {
        ImageView backButton = findViewById(R.id.backButton);
        paymentHistoryLayout = findViewById(R.id.linearLayoutPaymentHistory);
        restartSubscriptionCard = findViewById(R.id.cardRestartSubscription);
        cancelButton = findViewById(R.id.cancelSubscription);
        currentPlan = findViewById(R.id.currentPlan);
        lastSignUpDate = findViewById(R.id.lastSignUpDate);
        subscribeText = findViewById(R.id.subscribeTextView);
        parentScrollView = findViewById(R.id.parentScrollView);
        validSubscriptionMessage = findViewById(R.id.validSubscriptionMessage);
    }

    /**
     * Attaches the click listeners and sets the plan labels and visibility from the fields the
     * history callback filled. The cancel button shows only while active, and the restart card
     * shows only while not active. It runs after every history load, so listeners are replaced
     * each time.
     */
    private void updateUi() {
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final DrillDialog dialog = new DrillDialog(CancelSubscription.this, true, false, 20, false, "", 9, -1);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setListener(new PositionListener() {
                    @Override
                    public void onPositionSelected(int position) {
                        // Position 0 cancels and position 2 only dismisses; any other position
                        // leaves the dialog open.
                        switch (position) {
                            case 0:
                                cancelSubscription();
                                dialog.dismiss();
                                break;
                            case 2:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
                dialog.show();
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        });

        restartSubscriptionCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //start activity
                Intent intent = new Intent(getApplicationContext(), PaywallActivity.class);
                intent.putExtra("showDownload", false);
                // The request code lets onActivityResult reload the history when the paywall
                // closes.
                startActivityForResult(intent, paywallRequestCode);
                overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
            }
        });
        lastSignUpDate.setText(purchaseDate);
        currentPlan.setText(planName);

        PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
        if (!active) {
            //not active according to the server so remove setting and save
            preferenceStore.putBoolean(AppConfig.SUBSCRIPTION_CANCELED_KEY, false);
        }

        //show cancel subscription button if user was in an active subscription
        cancelButton.setVisibility(active ? View.VISIBLE : View.GONE);

        //show subscribe button if the subscription is not active
        restartSubscriptionCard.setVisibility(!active ? View.VISIBLE : View.GONE);
        // The message starts hidden and is shown below only when the stored cancel flag is set.
        // That also hides the cancel button even though the plan is still active.
        validSubscriptionMessage.setVisibility(View.GONE);

        //show cancellation message since they canceled
        if (preferenceStore.getBoolean(AppConfig.SUBSCRIPTION_CANCELED_KEY, false)) {
            validSubscriptionMessage.setText(cancellationMessage);
            validSubscriptionMessage.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever the paywall result was, so a purchase and a back-out both refresh the
        // list.
        if (requestCode == paywallRequestCode) {
            loadPurchaseHistory();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Also reached from the history failure callback, so an error exits with the same
        // transition.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_in_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_subscription);
        bindViews();
        loadPurchaseHistory();
    }
}
