/*
 * Connects a SlideCardView to a SwipePlaceHolderView that uses directional swipe options. The
 * binder inflates slide_card_view, bindViews copies its views into the resolver's public fields,
 * and resolveView then calls onResolved, which depends on those fields. Swipe callbacks are
 * forwarded to the card: swipe out goes to onSwipedOut, swipe in to onSwipeIn, reaching the head
 * to onSwipeHead, and a cancelled swipe to onSwipeCancelState. The state, direction, touch and
 * view hooks do nothing. unbind releases the resolver's references only when the binder is
 * nullable.
 */
package com.zenlafen.gre.section_flashcard.activities;

import com.mindorks.placeholderview.SwipePlaceHolderView;
import com.mindorks.placeholderview.annotations.Keep;
import com.mindorks.placeholderview.SwipeDecor;
import com.mindorks.placeholderview.SwipeDirection;
import com.mindorks.placeholderview.SwipeDirectionalView;
import com.mindorks.placeholderview.SwipeDirectionalViewBinder;
import com.zenlafen.gre.R;

@Keep
@SuppressWarnings("RedundantCast")
public class SlideCardView$DirectionalViewBinder extends SwipeDirectionalViewBinder<SlideCardView, SwipePlaceHolderView.FrameView, SwipeDirectionalView.SwipeDirectionalOption, SwipeDecor> {

    /**
     * Ties this binder to one SlideCardView and to the slide_card_view layout inflated for it.
     */
    public SlideCardView$DirectionalViewBinder(SlideCardView resolver) {
        super(resolver, R.layout.slide_card_view, false);
    }

    @Override
    protected void bindViewPosition(SlideCardView resolver, int position) {
        // Default implementation. You can override it in children.
    }

    @Override
    protected void bindViews(SlideCardView resolver, SwipePlaceHolderView.FrameView viewHolder) {
        // Each lookup copies a view from the inflated card into a public field of the resolver.
        // onResolved calls methods on these fields without checks, so every id must exist in
        // slide_card_view or that call fails on a null view.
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
        // Runs after bindViews has filled the fields, so the text, stars and listeners are set on
        // the current views.
        resolver.onResolved();
    }

    @Override
    protected void unbind() {
        final SlideCardView resolver = (SlideCardView)getResolver();
        // Nothing is cleared when the resolver is already gone or the binder is not nullable.
        if (resolver == null || !isNullable()) return;
        // TAG is static, so this clears it for every SlideCardView, not just this one.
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
        // These lines release the resolver's hold on its model, context, swipe view, animators,
        // speech engine and listener.
        resolver.mFlashcard = null;
        resolver.mContext = null;
        resolver.mSwipeView = null;
        resolver.mSetLeftIn = null;
        resolver.mSetRightOut = null;
        resolver.tts = null;
        resolver.responseClickListener = null;
        // Once the resolver is detached, getResolver returns null, so recycleView returns at once.
        setResolver(null);
        setAnimationResolver(null);
    }

    @Override
    protected void recycleView() {
        final SlideCardView resolver = (SlideCardView)getResolver();
        // Only the null check runs; recycling resets no view state.
        if (resolver == null) return;
    }

    @Override
    protected void bindSwipeOutState() {
    }

    @Override
    protected void bindSwipeInState() {
    }

    @Override
    protected void bindSwipeOutDirectional(SwipeDirection direction) {
    }

    @Override
    protected void bindSwipeInDirectional(SwipeDirection direction) {
    }

    @Override
    protected void bindSwipeOut(SlideCardView resolver) {
        // A swipe out stops speech, then keeps or removes the card according to the filters that
        // onSwipedOut checks.
        resolver.onSwipedOut();
    }

    @Override
    protected void bindSwipeIn(SlideCardView resolver) {
        // A swipe in puts this same card back into the swipe view.
        resolver.onSwipeIn();
    }

    @Override
    protected void bindSwipeView(SwipePlaceHolderView.FrameView viewHolder) {
    }

    @Override
    protected void bindSwipeCancelState() {
        // Uses the resolver held by the binder rather than a parameter. The call leaves touch
        // swiping disabled on the shared swipe view.
        getResolver().onSwipeCancelState();
    }

    @Override
    protected void bindSwipeHead(SlideCardView resolver) {
        // Reaching the head creates the speech engine and stores the card's order in
        // FlashcardActivity.topCardId.
        resolver.onSwipeHead();
    }

    @Override
    protected void bindSwipeTouch(float posX, float posY, float adapterX, float adapterY) {
    }

    @Override
    protected void bindSwipingDirection(SwipeDirection direction) {
    }
}
