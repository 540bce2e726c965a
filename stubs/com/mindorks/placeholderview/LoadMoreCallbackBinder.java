// Stand-in for PlaceHolderView (not served by any registry): binder that can load more items.
package com.mindorks.placeholderview;

public interface LoadMoreCallbackBinder<T> {
    void bindLoadMore(T resolver);
}
