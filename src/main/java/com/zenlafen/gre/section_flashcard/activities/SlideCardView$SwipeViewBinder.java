/*
 * Connects a SlideCardView to SwipePlaceHolderView in plain swipe mode, using SwipeOption instead
 * of directional options. bindViews fills the resolver's public view fields, and resolveView then
 * calls onResolved, which depends on them. Swipe callbacks are forwarded to the card: swipe in
 * re-adds it, reaching the head sets up speech and records topCardId, and a cancelled swipe resets
 * touch swiping. The in and out state hooks and the view hook do nothing. unbind releases the
 * resolver's references only when the binder is nullable.
 */
package com.zenlafen.gre.section_flashcard.activities;

import com.mindorks.placeholderview.SwipePlaceHolderView;
import com.mindorks.placeholderview.annotations.Keep;
import com.mindorks.placeholderview.SwipeDecor;
import com.mindorks.placeholderview.SwipeViewBinder;
import com.zenlafen.gre.R;

@Keep
@SuppressWarnings("RedundantCast")
public class SlideCardView$SwipeViewBinder extends SwipeViewBinder<SlideCardView, SwipePlaceHolderView.FrameView, SwipePlaceHolderView.SwipeOption, SwipeDecor> {

    public SlideCardView$SwipeViewBinder(SlideCardView resolver) {
        // Inflates slide_card_view for this one card.
        super(resolver, R.layout.slide_card_view, false);
    }

    @Override
    protected void bindViewPosition(SlideCardView resolver, int position) {
        // Default implementation. You can override it in children.
    }

    @Override
    protected void bindViews(SlideCardView resolver, SwipePlaceHolderView.FrameView viewHolder) {
        // Every lookup must match an id in slide_card_view. onResolved calls methods on these
        // fields without checking them, so a missing view makes it fail.
        resolver.textViewQText = (android.widget.TextView)viewHolder.findViewById(R.id.textViewQuestion);
        resolver.textViewQText2 = (android.widget.TextView)viewHolder.findViewById(R.id.textViewQuestion2);
        resolver.imageStar = (android.widget.ImageView)viewHolder.findViewById(R.id.imageViewStar);
        resolver.imageStar2 = (android.widget.ImageView)viewHolder.findViewById(R.id.imageViewStar2);
        resolver.buttonNewCard = (android.widget.Button)viewHolder.findViewById(R.id.buttonNewCard);
        resolver.textViewCount = (android.widget.TextView)viewHolder.findViewById(R.id.textViewCount);
        resolver.frameLayout = (android.widget.FrameLayout)viewHolder.findViewById(R.id.frameLayoutCard);
        resolver.frameLayout2 = (android.widget.FrameLayout)viewHolder.findViewById(R.id.frameLayoutCard2);
        resolver.textViewAnswer = (android.widget.TextView)viewHolder.findViewById(R.id.textViewAnswer);
        resolver.textViewNotKnow = (android.widget.TextView)viewHolder.findViewById(R.id.textViewNotKnow);
        resolver.textViewKnow = (android.widget.TextView)viewHolder.findViewById(R.id.textViewKnow);
        resolver.textViewSomewhatKnow = (android.widget.TextView)viewHolder.findViewById(R.id.textViewSomewhatKnow);
        resolver.buttonSomewhatknow = (android.widget.LinearLayout)viewHolder.findViewById(R.id.buttonSomewhat);
        resolver.buttonNotKnow = (android.widget.LinearLayout)viewHolder.findViewById(R.id.buttonDoNotKnow);
        resolver.buttonKnow = (android.widget.LinearLayout)viewHolder.findViewById(R.id.buttonKnow);
        resolver.cardViewSlide = (androidx.cardview.widget.CardView)viewHolder.findViewById(R.id.cardViewSlide);
        resolver.cardViewSlide2 = (androidx.cardview.widget.CardView)viewHolder.findViewById(R.id.cardViewSlide2);
        resolver.soundButton = (android.widget.ImageView)viewHolder.findViewById(R.id.clickForSound);
        resolver.soundButton2 = (android.widget.ImageView)viewHolder.findViewById(R.id.clickForSound2);
    }

    @Override
    protected void bindClick(SlideCardView resolver, SwipePlaceHolderView.FrameView viewHolder) {
    }

    @Override
    protected void bindLongClick(SlideCardView resolver, SwipePlaceHolderView.FrameView viewHolder) {
    }

    @Override
    protected void resolveView(SlideCardView resolver) {
        // Runs after the fields are bound, so the card content and listeners go onto the current
        // views.
        resolver.onResolved();
    }

    @Override
    protected void unbind() {
        final SlideCardView resolver = (SlideCardView)getResolver();
        // Nothing is cleared when the resolver is already gone or the binder is not nullable.
        if (resolver == null || !isNullable()) return;
        // TAG is static, so clearing it here affects every card in the stack.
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
        resolver.mFlashcard = null;
        resolver.mContext = null;
        resolver.mSwipeView = null;
        resolver.mSetLeftIn = null;
        resolver.mSetRightOut = null;
        resolver.tts = null;
        resolver.responseClickListener = null;
        // After this, getResolver returns null, so recycleView returns at once.
        setResolver(null);
        setAnimationResolver(null);
    }

    @Override
    protected void recycleView() {
        final SlideCardView resolver = (SlideCardView)getResolver();
        // Only the null check runs; recycling resets nothing.
        if (resolver == null) return;
    }

    @Override
    protected void bindSwipeOutState() {
    }

    @Override
    protected void bindSwipeInState() {
    }

    @Override
    protected void bindSwipeOut(SlideCardView resolver) {
        // onSwipedOut stops speech first and then either hands the card to mSwipeView.addView or
        // reports its original order.
        resolver.onSwipedOut();
    }

    @Override
    protected void bindSwipeIn(SlideCardView resolver) {
        // A swipe in re-adds this card to mSwipeView, so it returns to the stack.
        resolver.onSwipeIn();
    }

    @Override
    protected void bindSwipeView(SwipePlaceHolderView.FrameView viewHolder) {
    }

    @Override
    protected void bindSwipeCancelState() {
        // Uses the resolver held by the binder rather than a parameter. Enabling and then
        // disabling touch swipe there leaves it disabled.
        getResolver().onSwipeCancelState();
    }

    @Override
    protected void bindSwipeHead(SlideCardView resolver) {
        // Creates a fresh speech engine for the new head card and stores its order in
        // FlashcardActivity.topCardId.
        resolver.onSwipeHead();
    }

}
