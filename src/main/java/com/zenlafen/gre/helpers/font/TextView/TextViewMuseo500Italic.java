/*
 * A text view that displays in Museo Sans 500 Italic, loaded from the app's font assets once the
 * layout attributes have been applied.
 */
package com.zenlafen.gre.helpers.font.TextView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView with font Museo Sans 500 Italic
 */
public class TextViewMuseo500Italic extends AppCompatTextView {

    private void applyTypeface() {
        // The layout editor preview skips asset loading and keeps the default typeface. Each new
        // instance reads the font file again.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/museo_sans_500_italic.otf");
            setTypeface(tf);
        }
    }

    public TextViewMuseo500Italic(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

}
