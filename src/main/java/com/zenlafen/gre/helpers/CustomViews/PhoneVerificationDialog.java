/*
 * Verifies a phone number in two steps inside a non-cancelable dialog. The typed number is sent to
 * the server first, and if the reply asks for a code, the view switches to four single-character
 * fields whose joined text is sent as a second request. The step field decides which submit path
 * the verify button takes, and requestVerification disables that button until the server answers.
 * A final successful reply clears the stored verification flag that the static helpers read and
 * write, then closes the dialog. Views are looked up in onCreate, so every handler depends on it
 * having run first.
 */
package com.zenlafen.gre.helpers.CustomViews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.zenlafen.gre.R;
import com.zenlafen.gre.helpers.AppConfig;
import data.local.prefs.PreferenceStore;
import app.network.NetworkCaller;
import app.net.callback.ApiCallback;

import java.util.Objects;

import org.json.JSONObject;

public class PhoneVerificationDialog extends Dialog implements View.OnClickListener {

    private final Activity activity;

    /**
     * 1 means the number is being entered and 2 means the code is being entered; onSuccess sets it
     * to 2 after the number step and nothing sets it back to 1.
     */
    private int step = 1;

    private View codeLayout;
    private AppCompatEditText phoneInput;

    private AppCompatEditText char1Input, char2Input, char3Input, char4Input;

    private AppCompatTextView messageView;

    private AppCompatTextView verifyButton;

    /**
     * Holds the trimmed number from the last submitPhone call that passed the empty check.
     */
    String phoneNumber;

    public PhoneVerificationDialog(Activity context) {
        super(context, R.style.VerificationDialog);

        activity = context;
    }

    /**
     * Defaults to true when nothing is stored, so verification is asked for until a successful
     * reply writes false through setVerificationRequired.
     */
    public static boolean isVerificationRequired(Context context) {
        return new PreferenceStore(context).getBoolean(AppConfig.KEY_PHONE_VERIFICATION_REQUIRED, true);
    }

    // Moves focus between the single-character code fields as they are filled or cleared
    private void addCodeWatchers() {
        char1Input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The first field only moves focus forward, since there is no earlier field to fall
            // back to.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (char1Input.getText().toString().length() == 1)
                    char2Input.requestFocus();

            }
        });

        char2Input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any length other than one, such as after a backspace empties the field, sends focus
            // back to the previous field.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (char2Input.getText().toString().length() == 1)
                    char3Input.requestFocus();
                else
                    char1Input.requestFocus();
            }
        });

        char3Input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (char3Input.getText().toString().length() == 1)
                    char4Input.requestFocus();
                else
                    char2Input.requestFocus();
            }
        });

        char4Input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The last field hides the keyboard instead of moving on, using the token of whichever
            // view currently has focus.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (char4Input.getText().toString().length() == 1)
                {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } else
                    char3Input.requestFocus();
            }
        });
    }

    /**
     * If any field is blank after trimming, a toast is shown and no request is made; otherwise the
     * fields are joined in order, so "1", "2", "3", "4" are sent as "1234".
     */
    private void submitCode() {

        if (TextUtils.isEmpty(char1Input.getText().toString().trim())
                || TextUtils.isEmpty(char2Input.getText().toString().trim())
                || TextUtils.isEmpty(char3Input.getText().toString().trim())
                || TextUtils.isEmpty(char4Input.getText().toString().trim())) {
            Toast.makeText(activity.getApplicationContext(), R.string.phone_verification_incorrect_code, Toast.LENGTH_SHORT).show();
        } else {
            requestVerification(false, char1Input.getText().toString().trim()
                    + char2Input.getText().toString().trim()
                    + char3Input.getText().toString().trim()
                    + char4Input.getText().toString().trim());
        }
    }

    /**
     * requireNonNull throws if the field's text is null; a number typed as " 5551234 " is stored
     * and sent as "5551234".
     */
    private void submitPhone() {

        if (TextUtils.isEmpty(Objects.requireNonNull(phoneInput.getText()).toString().trim())) {
            Toast.makeText(activity.getApplicationContext(), R.string.phone_verification_incorrect_number, Toast.LENGTH_SHORT).show();
        } else {
            phoneNumber = phoneInput.getText().toString().trim();
            requestVerification(true, phoneInput.getText().toString().trim());
        }
    }

    public static void setVerificationRequired(Context context, boolean value) {
        new PreferenceStore(context).putBoolean(AppConfig.KEY_PHONE_VERIFICATION_REQUIRED, value);
    }

    /**
     * Runs on the UI thread from onSuccess and re-enables the button that requestVerification
     * disabled.
     */
    private void showCodeEntry() {

        codeLayout.setVisibility(View.VISIBLE);
        phoneInput.setVisibility(View.GONE);
        messageView.setText(R.string.next_enter_verification_code);
        verifyButton.setEnabled(true);
        char1Input.requestFocus();
    }

    /**
     * The button stays disabled from here until a callback re-enables it or the dialog closes, so
     * repeated taps can't send overlapping requests; isNumberStep picks which of the two request
     * codes is sent, along with the value.
     */
    private void requestVerification(boolean isNumberStep, String value) {

        verifyButton.setEnabled(false);

        new NetworkCaller(activity).sendRequest(isNumberStep ? 13 : 14, new ApiCallback() {
            private void showToast(String value) {
                Toast.makeText(activity.getApplicationContext(), value, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(String error) {
                String message = error;

                // Any error text other than AppConfig.ERROR_MESSAGE is replaced by the step's
                // incorrect-number or incorrect-code string, so raw error text is never shown; the
                // generic message passes through unchanged.
                if (!message.equals(AppConfig.ERROR_MESSAGE)) {
                    message = activity.getString(isNumberStep
                            ? R.string.phone_verification_incorrect_number
                            : R.string.phone_verification_incorrect_code
                    );
                }
                // A separate local is needed because message is reassigned, and lambdas can only
                // capture effectively final variables.
                String finalMessage = message;
                // The toast and the button are posted to the UI thread because the callback's
                // thread is not guaranteed.
                activity.runOnUiThread(() -> showToast(finalMessage));

                activity.runOnUiThread(() -> verifyButton.setEnabled(true));
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);

                    // A reply without "success" counts as false and goes through onFailure with an
                    // empty string, which takes the step-specific message path.
                    if (responseObject.optBoolean("success", false)) {
                        // "requires_code" defaults to true, so a successful number-step reply
                        // without that key moves to code entry; after the code step, any
                        // successful reply finishes verification.
                        if (responseObject.optBoolean("requires_code", true) && isNumberStep) {
                            step = 2;
                            activity.runOnUiThread(() -> showCodeEntry());
                        } else {
                            setVerificationRequired(activity, false);
                            activity.runOnUiThread(() -> showSuccessToast());
                            activity.runOnUiThread(() -> dismiss());
                        }
                    } else {
                        onFailure("");
                    }
                } catch (Exception e) {
                    // Malformed JSON, or any other exception here, shows the generic error
                    // message.
                    onFailure(AppConfig.ERROR_MESSAGE);
                }
            }

            private void showSuccessToast() {
                Toast.makeText(activity.getApplicationContext(), "Successful", Toast.LENGTH_LONG).show();
            }

        }, value);
    }

    /**
     * With setCancelable(false), the base handler leaves the dialog open, so the back press is
     * forwarded to the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        activity.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The verify button is the only view registered with this listener.
        if (v.getId() == R.id.verify_number) {
            if (step == 1) {
                submitPhone();
            } else {
                submitCode();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_verification_phone);

        // A transparent window background lets only the layout's own drawing show around the
        // content.
        getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT)
        );

        setCancelable(false);

        codeLayout = findViewById(R.id.code);

        verifyButton = findViewById(R.id.verify_number);
        verifyButton.setOnClickListener(this);

        phoneInput = findViewById(R.id.number_phone);

        messageView = findViewById(R.id.message);

        char1Input = findViewById(R.id.char1);
        char2Input = findViewById(R.id.char2);
        char3Input = findViewById(R.id.char3);
        char4Input = findViewById(R.id.char4);

        // The watchers are attached only after all four code fields have been found.
        addCodeWatchers();
    }

}
