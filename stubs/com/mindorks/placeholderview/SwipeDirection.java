// Stand-in for PlaceHolderView (not served by any registry): direction of a directional swipe.
package com.mindorks.placeholderview;

public enum SwipeDirection {
}
