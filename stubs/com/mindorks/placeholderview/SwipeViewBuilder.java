// Stand-in for PlaceHolderView (not served by any registry): settings of a SwipePlaceHolderView.
package com.mindorks.placeholderview;

public class SwipeViewBuilder {

    int displayViewCount = 20;
    SwipeDecor swipeDecor = new SwipeDecor();

    public SwipeViewBuilder setDisplayViewCount(int displayViewCount) {
        this.displayViewCount = displayViewCount;
        return this;
    }

    public SwipeViewBuilder setSwipeDecor(SwipeDecor swipeDecor) {
        this.swipeDecor = swipeDecor;
        return this;
    }
}
