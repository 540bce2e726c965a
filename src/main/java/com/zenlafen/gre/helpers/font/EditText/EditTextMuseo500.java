/*
 * An edit field whose typeface is replaced by Museo Sans 500, loaded from the app's font assets,
 * as soon as the superclass has applied the layout attributes.
 */
package com.zenlafen.gre.helpers.font.EditText;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText with font Museo Sans 500
 */
public class EditTextMuseo500 extends AppCompatEditText {

    private void applyTypeface() {
        // In the layout editor preview no asset is read and the default typeface stays. Otherwise
        // a new Typeface is created from the asset on every construction, with no caching.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/museo_sans_500.otf");
            setTypeface(tf);
        }
    }

    public EditTextMuseo500(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

}
