// Stand-in for SiriView (not served by any registry): draws a sine wave, tapered at both ends, whose
// height follows the level an UpdaterThread sets.
package com.am.siriview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class DrawView extends View {

    private static final float FULL_LEVEL = 4000f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float level, phase;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF2196F3);
    }

    void update(float level) {
        this.level = level;
        phase += 0.3f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float middle = getHeight() / 2f;
        float amplitude = middle * Math.min(1f, level / FULL_LEVEL);
        path.reset();
        path.moveTo(0, middle);
        for (int x = 1; x <= width; x++) {
            double t = (double) x / width;
            path.lineTo(x, middle + (float) (amplitude * Math.sin(Math.PI * t) * Math.sin(4 * Math.PI * t + phase)));
        }
        canvas.drawPath(path, paint);
    }
}
