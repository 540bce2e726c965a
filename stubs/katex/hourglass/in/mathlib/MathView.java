// Stand-in for katex MathView (not served by any registry): a WebView showing the given HTML text from the
// app's assets base; no KaTeX rendering.
package katex.hourglass.in.mathlib;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MathView extends WebView {

    private String displayText;

    public MathView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayText(String text) {
        displayText = text;
        loadDataWithBaseURL("file:///android_asset/", text, "text/html", "utf-8", null);
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setTextSize(int size) {
        getSettings().setDefaultFontSize(size);
    }
}
