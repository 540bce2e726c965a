/*
 * Binds a SlideCardView to a plain, non-swiping placeholder view. bindViews copies the views of
 * slide_card_view into the resolver's public fields, and resolveView then calls onResolved, which
 * reads them. This binder has no swipe callbacks, so neither speech setup nor the filter check in
 * onSwipedOut runs through it. The load-more binder extends this class and inherits all of its
 * behaviour.
 */
package com.zenlafen.gre.section_flashcard.activities;

import android.view.View;

import com.mindorks.placeholderview.annotations.Keep;
import com.mindorks.placeholderview.ViewBinder;
import com.zenlafen.gre.R;

@Keep
@SuppressWarnings("RedundantCast")
public class SlideCardView$ViewBinder extends ViewBinder<SlideCardView, View> {
	
    public SlideCardView$ViewBinder(SlideCardView resolver) {
        // Ties the binder to one card and to the slide_card_view layout.
        super(resolver, R.layout.slide_card_view, false);
    }

    @Override
    protected void bindViewPosition(SlideCardView resolver, int position) {
        // Default implementation. You can override it in children.
    }
	
    @Override
    protected void bindViews(SlideCardView resolver, View viewChild) {
        // Each field is filled from the inflated view. onResolved uses these fields unchecked, so
        // every id has to be present in the layout.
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
        // Called after bindViews, so onResolved works on the views just found.
        resolver.onResolved();
    }

    @Override
    protected void unbind() {
        final SlideCardView resolver = getResolver();
        // Nothing is cleared when the resolver is already gone or the binder is not nullable.
        if (resolver == null || !isNullable()) return;
        // TAG is static, so this nulls it for all SlideCardView instances.
        resolver.TAG = null;
        resolver.textViewQText = null;
        resolver.textViewQText2 = null;
        resolver.imageStar = null;
        resolver.imageStar2 = null;
        resolver.buttonNewCard = null;
        resolver.textViewCount = null;
        resolver.frameLayout = null;
        resolver.frameLayout2 = null;
        resolver.textViewAnswer = null;
        resolver.textViewNotKnow = null;
        resolver.textViewKnow = null;
        resolver.textViewSomewhatKnow = null;
        resolver.buttonSomewhatknow = null;
        resolver.buttonNotKnow = null;
        resolver.buttonKnow = null;
        resolver.cardViewSlide = null;
        resolver.cardViewSlide2 = null;
        resolver.soundButton = null;
        resolver.soundButton2 = null;
        // The card also loses its model, context, swipe view, animators, speech engine and
        // response listener.
        resolver.mFlashcard = null;
        resolver.mContext = null;
        resolver.mSwipeView = null;
        resolver.mSetLeftIn = null;
        resolver.mSetRightOut = null;
        resolver.tts = null;
        resolver.responseClickListener = null;
        // Detaching the resolver makes later recycleView calls return at once.
        setResolver(null);
        setAnimationResolver(null);
    }

    @Override
    protected void recycleView() {
        final SlideCardView resolver = getResolver();
        // Only the null check runs; no state is reset.
        if (resolver == null) return;
    }

}
