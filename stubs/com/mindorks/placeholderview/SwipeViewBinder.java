// Stand-in for PlaceHolderView (not served by any registry): binder of one card in a
// SwipePlaceHolderView; inflates the card into its frame and carries the swipe hooks.
package com.mindorks.placeholderview;

import android.view.LayoutInflater;

public abstract class SwipeViewBinder<T, S extends SwipePlaceHolderView.FrameView,
        P extends SwipePlaceHolderView.SwipeOption, Q extends SwipeDecor> extends ViewBinder<T, S> {

    S view;

    public SwipeViewBinder(T resolver, int layoutId, boolean nullable) {
        super(resolver, layoutId, nullable);
    }

    void bind(S frame, int position) {
        view = frame;
        LayoutInflater.from(frame.getContext()).inflate(layoutId, frame, true);
        T resolver = getResolver();
        bindViews(resolver, frame);
        bindViewPosition(resolver, position);
        bindClick(resolver, frame);
        bindLongClick(resolver, frame);
        resolveView(resolver);
        bindSwipeView(frame);
    }

    protected abstract void bindSwipeOutState();

    protected abstract void bindSwipeInState();

    protected abstract void bindSwipeOut(T resolver);

    protected abstract void bindSwipeIn(T resolver);

    protected abstract void bindSwipeView(S view);

    protected abstract void bindSwipeCancelState();

    protected abstract void bindSwipeHead(T resolver);
}
