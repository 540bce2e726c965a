// Stand-in for PlaceHolderView (not served by any registry): looks of a swipe stack (scale step per card).
package com.mindorks.placeholderview;

public class SwipeDecor {

    float relativeScale;

    public SwipeDecor setRelativeScale(float relativeScale) {
        this.relativeScale = relativeScale;
        return this;
    }
}
