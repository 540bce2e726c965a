// Stand-in for the Stripe Android SDK's CardInputWidget: card number, expiry (MM/YY) and CVC fields; getCard()
// is null while one is incomplete.
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

public class CardInputWidget extends LinearLayout {
    private final EditText number;
    private final EditText expiry;
    private final EditText cvc;

    public CardInputWidget(Context context) {
        this(context, null);
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardInputWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        number = field(context, "Card number", InputType.TYPE_CLASS_NUMBER, 3f);
        expiry = field(context, "MM/YY", InputType.TYPE_CLASS_DATETIME, 1.5f);
        cvc = field(context, "CVC", InputType.TYPE_CLASS_NUMBER, 1f);
    }

    private EditText field(Context context, String hint, int inputType, float weight) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setSingleLine();
        field.setInputType(inputType);
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    public Card getCard() {
        String num = number.getText().toString().replaceAll("[\\s-]", "");
        String exp = expiry.getText().toString().trim();
        String code = cvc.getText().toString().trim();
        // Only emptiness and the MM/YY shape are checked here, so a card with a failing number or
        // a past expiry is still returned, unlike the SDK's widget, which gives null for those.
        if (num.isEmpty() || code.isEmpty() || !exp.matches("\\d{1,2}/\\d{2}")) return null;
        String[] parts = exp.split("/");
        return new Card(num, Integer.valueOf(parts[0]), 2000 + Integer.parseInt(parts[1]), code);
    }
}
