/*
 * A text view that displays in Museo Sans 500, loaded from the app's font assets right after
 * either constructor has run the superclass setup.
 */
package com.zenlafen.gre.helpers.font.TextView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView with font Museo Sans 500
 */
public class TextViewMuseo500 extends AppCompatTextView {

    private void applyTypeface() {
        // The layout editor preview skips asset loading and keeps the default typeface. Each new
        // instance reads the font file again.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/museo_sans_500.otf");
            setTypeface(tf);
        }
    }

    public TextViewMuseo500(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    /**
     * Used when the view is created in code rather than inflated, so there are no attributes to
     * apply before the font.
     */
    public TextViewMuseo500(Context context) {
        super(context);
        applyTypeface();
    }
}
