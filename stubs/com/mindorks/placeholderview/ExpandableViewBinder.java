// Stand-in for PlaceHolderView (not served by any registry): binder of an expandable item; expand and
// collapse change its state and call the resolver's hooks.
package com.mindorks.placeholderview;

import android.view.View;

public abstract class ExpandableViewBinder<T, V extends View> extends ViewBinder<T, V> {

    private final boolean parent;
    private boolean expanded;

    public ExpandableViewBinder(T resolver, int layoutId, boolean nullable, boolean parent, boolean expanded) {
        super(resolver, layoutId, nullable);
        this.parent = parent;
        this.expanded = expanded;
    }

    protected boolean isExpanded() {
        return expanded;
    }

    protected void expand() {
        if (parent && !expanded) {
            expanded = true;
            bindExpand(getResolver());
        }
    }

    protected void collapse() {
        if (parent && expanded) {
            expanded = false;
            bindCollapse(getResolver());
        }
    }

    protected abstract void bindExpand(T resolver);

    protected abstract void bindCollapse(T resolver);

    protected abstract void bindToggle(T resolver, V view);

    protected abstract void bindAnimation(int parentPos, int expandingPos, View view);

    protected abstract void bindParentPosition(int parentPos);

    protected abstract void bindChildPosition(int childPos);
}
