// Stand-in for PlaceHolderView (not served by any registry): holds the directional swipe option type.
package com.mindorks.placeholderview;

public class SwipeDirectionalView {

    public static class SwipeDirectionalOption extends SwipePlaceHolderView.SwipeOption {
    }
}
