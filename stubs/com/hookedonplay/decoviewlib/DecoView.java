// Stand-in for DecoView (not served by any registry): draws each series as a clockwise arc from the top,
// its sweep its position within its range, and animates the events sent to it.
package com.hookedonplay.decoviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.List;

public class DecoView extends View {

    private final List<Arc> arcs = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    /**
     * Only View reads the attributes; the library's own styled attributes, such as line width and
     * angles, are ignored.
     */
    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public int addSeries(SeriesItem item) {
        arcs.add(new Arc(item));
        invalidate();
        return arcs.size() - 1;
    }

    public void addEvent(DecoEvent event) {
        final Arc arc = arcs.get(event.index);
        final boolean colour = event.eventType == DecoEvent.EventType.EVENT_COLOR_CHANGE;
        ValueAnimator animator = colour ? ValueAnimator.ofArgb(arc.color, event.color)
                : ValueAnimator.ofFloat(arc.position, event.endPosition);
        animator.setStartDelay(event.delay);
        animator.setDuration(event.duration >= 0 ? event.duration : arc.item.spinDuration);
        animator.addUpdateListener(a -> {
            if (colour) {
                arc.color = (Integer) a.getAnimatedValue();
            } else {
                arc.position = (Float) a.getAnimatedValue();
                arc.visible = true;
            }
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = 0;
        for (Arc arc : arcs) inset = Math.max(inset, arc.item.lineWidth / 2);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        for (Arc arc : arcs) {
            if (!arc.visible) continue;
            SeriesItem item = arc.item;
            float fraction = (Math.max(item.minValue, Math.min(item.maxValue, arc.position)) - item.minValue) / (item.maxValue - item.minValue);
            paint.setColor(arc.color);
            paint.setStrokeWidth(item.lineWidth);
            canvas.drawArc(bounds, -90, 360 * fraction, false, paint);
        }
    }

    private static class Arc {
        final SeriesItem item;
        int color;
        float position;
        boolean visible;

        Arc(SeriesItem item) {
            this.item = item;
            color = item.color;
            position = item.initialValue;
            visible = item.initialVisibility;
        }
    }
}
