// Stand-in for PlaceHolderView (not served by any registry): a stack of resolver cards, bound through their
// generated $SwipeViewBinder, swiped by touch (left = out, right = in) or by doSwipe.
package com.mindorks.placeholderview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipePlaceHolderView extends FrameLayout {

    private final List<SwipeViewBinder<Object, FrameView, ?, ?>> stack = new ArrayList<>();
    private final SwipeViewBuilder builder = new SwipeViewBuilder();
    private SwipeViewBinder<Object, FrameView, ?, ?> head;
    private boolean touchSwipeDisabled;
    private float downX, downY;
    private int swipeState;

    public SwipePlaceHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeViewBuilder getBuilder() {
        return builder;
    }

    @SuppressWarnings("unchecked")
    public <T> void addView(T resolver) {
        try {
            stack.add((SwipeViewBinder<Object, FrameView, ?, ?>) Class.forName(resolver.getClass().getName() + "$SwipeViewBinder")
                    .getConstructor(resolver.getClass()).newInstance(resolver));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        arrange();
    }

    public void doSwipe(boolean swipeIn) {
        if (stack.isEmpty()) return;
        // The card is removed at once with no fling animation; the library first animates it off
        // the screen.
        SwipeViewBinder<Object, FrameView, ?, ?> top = stack.remove(0);
        if (swipeIn) top.bindSwipeIn(top.getResolver());
        else top.bindSwipeOut(top.getResolver());
        arrange();
    }

    public void disableTouchSwipe() {
        touchSwipeDisabled = true;
    }

    public void enableTouchSwipe() {
        touchSwipeDisabled = false;
    }

    @Override
    public void removeAllViews() {
        for (SwipeViewBinder<Object, FrameView, ?, ?> binder : stack) binder.unbind();
        stack.clear();
        head = null;
        super.removeAllViews();
    }

    /** Shows the first displayViewCount cards, the head on top and each lower card scaled down a step. */
    private void arrange() {
        super.removeAllViews();
        int count = Math.min(stack.size(), builder.displayViewCount);
        for (int i = count - 1; i >= 0; i--) {
            SwipeViewBinder<Object, FrameView, ?, ?> binder = stack.get(i);
            if (binder.view == null) binder.bind(new FrameView(getContext()), i);
            float scale = 1 - i * builder.swipeDecor.relativeScale;
            binder.view.setScaleX(scale);
            binder.view.setScaleY(scale);
            super.addView(binder.view);
        }
        if (count > 0 && stack.get(0) != head) {
            SwipeViewBinder<Object, FrameView, ?, ?> next = head = stack.get(0);
            // The new head hears of it after the caller's change to the stack, from the message queue.
            post(() -> {
                if (head == next) next.bindSwipeHead(next.getResolver());
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            swipeState = 0;
        }
        return !touchSwipeDisabled && !stack.isEmpty() && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchSwipeDisabled || stack.isEmpty()) return false;
        SwipeViewBinder<Object, FrameView, ?, ?> top = stack.get(0);
        float dx = event.getX() - downX, dy = event.getY() - downY, limit = getWidth() / 3f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swipeState = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                top.view.setTranslationX(dx);
                top.view.setTranslationY(dy);
                int state = dx > limit ? 1 : dx < -limit ? -1 : 0;
                if (state == 1 && swipeState != 1) top.bindSwipeInState();
                if (state == -1 && swipeState != -1) top.bindSwipeOutState();
                swipeState = state;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > limit) {
                    doSwipe(dx > 0);
                } else {
                    top.view.setTranslationX(0);
                    top.view.setTranslationY(0);
                    top.bindSwipeCancelState();
                }
                break;
        }
        return true;
    }

    public static class FrameView extends FrameLayout {
        public FrameView(Context context) {
            super(context);
        }
    }

    public static class SwipeOption {
    }
}
