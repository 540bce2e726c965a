/*
 * Adds the load-more callback to the plain SlideCardView binder. bindLoadMore is empty, so a
 * load-more event changes nothing on the card.
 */
package com.zenlafen.gre.section_flashcard.activities;

import com.mindorks.placeholderview.LoadMoreCallbackBinder;
import com.mindorks.placeholderview.annotations.Keep;

@Keep
@SuppressWarnings("RedundantCast")
public class SlideCardView$LoadMoreViewBinder extends SlideCardView$ViewBinder implements LoadMoreCallbackBinder<SlideCardView> {
	
    public SlideCardView$LoadMoreViewBinder(SlideCardView resolver) {
        super(resolver);
    }

    public void bindLoadMore(SlideCardView resolver) {
    }

}
