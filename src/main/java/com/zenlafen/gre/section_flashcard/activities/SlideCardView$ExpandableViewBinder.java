/*
 * Binds a SlideCardView as an item in an expandable list instead of a swipe stack. bindViews
 * copies the card's views into the resolver's public fields, and resolveView then calls
 * onResolved, which needs those fields. Each tap on the toggle view opens or closes the item. This
 * binder has no swipe callbacks, so it never calls onSwipeHead, onSwipedOut or onSwipeIn, and it
 * never creates the speech engine.
 */
package com.zenlafen.gre.section_flashcard.activities;

import android.view.View;

import com.mindorks.placeholderview.annotations.Keep;
import com.mindorks.placeholderview.ExpandableViewBinder;
import com.zenlafen.gre.R;

@Keep
@SuppressWarnings("RedundantCast")
public class SlideCardView$ExpandableViewBinder extends ExpandableViewBinder<SlideCardView, View> {
	
    public SlideCardView$ExpandableViewBinder(SlideCardView resolver) {
        // Uses the same slide_card_view layout as the swipe binders.
        super(resolver, R.layout.slide_card_view, false, false, false);
    }

    @Override
    protected void bindViewPosition(SlideCardView resolver, int position) {
        // Default implementation. You can override it in children.
    }

    @Override
    protected void bindExpand(SlideCardView resolver) {
    }

    @Override
    protected void bindCollapse(SlideCardView resolver) {
    }

    @Override
    protected void bindToggle(SlideCardView resolver, View viewChild) { 
        // This listener replaces any click listener already set on the toggle view. Each tap reads
        // the current state, so repeated taps alternate between expand and collapse.
        viewChild.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isExpanded()){
                    collapse();
                } else {
                    expand();
                }
            }
        });
    }
	
    @Override
    protected void bindViews(SlideCardView resolver, View viewChild) {
        // Uses the same id-to-field mapping as the swipe binders. onResolved reads these fields
        // directly, so a missing id leaves a null field that it then calls a method on.
        resolver.textViewQText = (android.widget.TextView)viewChild.findViewById(R.id.textViewQuestion);
        resolver.textViewQText2 = (android.widget.TextView)viewChild.findViewById(R.id.textViewQuestion2);
        resolver.imageStar = (android.widget.ImageView)viewChild.findViewById(R.id.imageViewStar);
        resolver.imageStar2 = (android.widget.ImageView)viewChild.findViewById(R.id.imageViewStar2);
        resolver.buttonNewCard = (android.widget.Button)viewChild.findViewById(R.id.buttonNewCard);
        resolver.textViewCount = (android.widget.TextView)viewChild.findViewById(R.id.textViewCount);
        resolver.frameLayout = (android.widget.FrameLayout)viewChild.findViewById(R.id.frameLayoutCard);
        resolver.frameLayout2 = (android.widget.FrameLayout)viewChild.findViewById(R.id.frameLayoutCard2);
        resolver.textViewAnswer = (android.widget.TextView)viewChild.findViewById(R.id.textViewAnswer);
        resolver.textViewNotKnow = (android.widget.TextView)viewChild.findViewById(R.id.textViewNotKnow);
        resolver.textViewKnow = (android.widget.TextView)viewChild.findViewById(R.id.textViewKnow);
        resolver.textViewSomewhatKnow = (android.widget.TextView)viewChild.findViewById(R.id.textViewSomewhatKnow);
        resolver.buttonSomewhatknow = (android.widget.LinearLayout)viewChild.findViewById(R.id.buttonSomewhat);
        resolver.buttonNotKnow = (android.widget.LinearLayout)viewChild.findViewById(R.id.buttonDoNotKnow);
        resolver.buttonKnow = (android.widget.LinearLayout)viewChild.findViewById(R.id.buttonKnow);
        resolver.cardViewSlide = (androidx.cardview.widget.CardView)viewChild.findViewById(R.id.cardViewSlide);
        resolver.cardViewSlide2 = (androidx.cardview.widget.CardView)viewChild.findViewById(R.id.cardViewSlide2);
        resolver.soundButton = (android.widget.ImageView)viewChild.findViewById(R.id.clickForSound);
        resolver.soundButton2 = (android.widget.ImageView)viewChild.findViewById(R.id.clickForSound2);
    }

    @Override
    protected void bindClick(SlideCardView resolver, View viewChild) {
    }

    @Override
    protected void bindLongClick(SlideCardView resolver, View viewChild) {
    }

    @Override
    protected void resolveView(SlideCardView resolver) {
        // Runs once the fields are filled, and sets the text, stars and listeners on the card.
        resolver.onResolved();
    }

    @Override
    protected void recycleView() {
        final SlideCardView resolver = getResolver();
        // Only the null check runs; recycling resets nothing.
        if (resolver == null) return;
    }

    @Deprecated
    @Override
    protected void unbind() {
        // Default implementation. You can override it in children.
    }

    @Deprecated
    @Override    
    protected void bindAnimation(int parentPos, int expandingPos, View view) {
        // Default implementation. You can override it in children.
    }

    /**
     * Parent and child positions are ignored; the card takes its text from its own LocalFlashcard,
     * not from its position.
     */
    @Override
    protected void bindParentPosition(int parentPos) {
        // Default implementation. You can override it in children.
    }

    @Override
    protected void bindChildPosition(int childPos) {
        // Default implementation. You can override it in children.
    }

}
