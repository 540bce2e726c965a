/*
 * Drives one flashcard in the swipe stack. A binder first copies views from slide_card_view into
 * the public fields, and onResolved then writes the question and answer onto both faces and sets
 * the flip, star, sound and response-button listeners. A response tap updates the LocalFlashcard,
 * reports the change through PlaybackListener and swipes the card out 200 ms later. onSwipedOut
 * then stops speech and uses the static filter flags in FlashcardActivity to decide whether to
 * re-add the card or report it as removed. onSwipeHead must run before speakOut, because it
 * creates the TextToSpeech engine; it also writes FlashcardActivity.topCardId.
 */
package com.zenlafen.gre.section_flashcard.activities;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.mindorks.placeholderview.SwipePlaceHolderView;
import com.mindorks.placeholderview.annotations.Layout;
import com.zenlafen.gre.R;

import app.flashcard.LocalFlashcard;
import app.player.listener.PlaybackListener;

import java.util.Locale;

@Layout(R.layout.slide_card_view)
public class SlideCardView {

    public LocalFlashcard mFlashcard;

    public Context mContext;

    public SwipePlaceHolderView mSwipeView;

    /**
     * Set by the constructor and by setTotalCards. setOrderText always leaves the count text blank
     * rather than showing this total.
     */
    private int numberTotalCards;

    /**
     * Receives response changes, star changes and card removals. Every response button and
     * onSwipedOut call it without a null check, so it must be non-null.
     */
    PlaybackListener responseClickListener;

    /**
     * Static and public; the binders' unbind sets it to null for every instance.
     */
    public static String TAG = SlideCardView.class.getSimpleName();

    /**
     * True while the answer face is showing. flipTheCard toggles it and onResolved resets it to
     * false.
     */
    private boolean mIsBackVisible = false;

    /**
     * Public so that a binder can fill them from slide_card_view before onResolved runs. This
     * class keeps paired views, such as imageStar and imageStar2, in step.
     */
    public TextView textViewQText, textViewQText2, textViewCount, textViewAnswer, textViewNotKnow,
            textViewKnow, textViewSomewhatKnow;

    public ImageView imageStar, imageStar2, soundButton, soundButton2;

    public FrameLayout frameLayout, frameLayout2;

    public LinearLayout buttonKnow, buttonSomewhatknow, buttonNotKnow;

    public CardView cardViewSlide, cardViewSlide2;

    public Button buttonNewCard;

    /**
     * Reloaded from resources on every flip. The out set hides the face that is showing and the in
     * set reveals the other face.
     */
    AnimatorSet mSetRightOut, mSetLeftIn;

    /**
     * Created anew in onSwipeHead and shut down by disableTextToSpeech when the card is swiped
     * out.
     */
    TextToSpeech tts;

    /**
     * Response codes stored in LocalFlashcard and sent to the listener: 0 is new, 1 mastered, 2
     * don't know and 3 somewhat know. Any other value matches no branch in setCategoryType or
     * onSwipedOut.
     */
    private static int RESPONSE_NEW_CARD = 0, RESPONSE_MASTERED = 1,
            RESPONSE_DONT_KNOW = 2, RESPONSE_SOMEWHAT_KNOW = 3;

    /**
     * Only stores its arguments. The views do not exist yet, so nothing visual happens until
     * onResolved.
     */
    public SlideCardView(Context mContext, LocalFlashcard mFlashcard, SwipePlaceHolderView mSwipeView,
                         int numberTotalCards, PlaybackListener responseClickListener) {
        this.mContext = mContext;
        this.mFlashcard = mFlashcard;
        this.mSwipeView = mSwipeView;
        this.numberTotalCards = numberTotalCards;
        this.responseClickListener = responseClickListener;
    }

    private void flipTheCard() {
        mSetRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(mContext,
                R.animator.out_animation);
        mSetLeftIn = (AnimatorSet) AnimatorInflater.loadAnimator(mContext,
                R.animator.in_animation);

        // Camera distance scales with screen density; at density 2.0 it is 8000 × 2 = 16000.
        float scale = mContext.getResources().getDisplayMetrics().density;
        float cameraDist = 8000 * scale;

        frameLayout.setCameraDistance(cameraDist);
        frameLayout2.setCameraDistance(cameraDist);

        if (!mIsBackVisible) {
            mSetRightOut.setTarget(frameLayout);
            mSetLeftIn.setTarget(frameLayout2);
            mSetRightOut.start();
            mSetLeftIn.start();
            // Afterwards only the face now showing is clickable, so a tap reaches just one of the
            // two flip listeners.
            cardViewSlide.setClickable(false);
            cardViewSlide2.setClickable(true);
            mIsBackVisible = true;
        } else {
            mSetRightOut.setTarget(frameLayout2);
            mSetLeftIn.setTarget(frameLayout);
            mSetRightOut.start();
            mSetLeftIn.start();
            cardViewSlide2.setClickable(false);
            cardViewSlide.setClickable(true);
            mIsBackVisible = false;
        }
    }

    private void setCategoryType() {
        // The font is read from assets every time the label is set.
        Typeface font = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/museo_sans_700.otf");
        buttonNewCard.setTypeface(font);

        // Picks the label text, colour and background from the stored response; any other value
        // leaves the button as it was.
        int response = mFlashcard.getResponse();
        if (response == RESPONSE_NEW_CARD) {
            buttonNewCard.setText(R.string.new_card);
            buttonNewCard.setTextColor(mContext.getResources()
                    .getColor(R.color.fc_new_card_text));
            buttonNewCard.setBackground(mContext.getResources().getDrawable(
                    R.drawable.my_button));

        } else if (response == RESPONSE_MASTERED) {
            buttonNewCard.setText(R.string.mastered);
            buttonNewCard.setTextColor(mContext.getResources()
                    .getColor(R.color.fc_mastered_text));
            buttonNewCard.setBackground(mContext.getResources().getDrawable(
                    R.drawable.my_button1));

        } else if (response == RESPONSE_SOMEWHAT_KNOW) {
            buttonNewCard.setText(R.string.somewhat);
            buttonNewCard.setTextColor(mContext.getResources()
                    .getColor(R.color.fc_somewhat_text));
            buttonNewCard.setBackground(mContext.getResources().getDrawable(
                    R.drawable.my_button2));

        } else if (response == RESPONSE_DONT_KNOW) {
            buttonNewCard.setText(R.string.dont_know);
            buttonNewCard.setTextColor(mContext.getResources()
                    .getColor(R.color.fc_dont_know_text));
            buttonNewCard.setBackground(mContext.getResources().getDrawable(
                    R.drawable.my_button3));
        }
    }

    private void setListenersOnResponseButtons() {

        // Each response button records the choice on the card, highlights itself, tells the
        // listener and then swipes the card out.
        buttonNotKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFlashcard.setResponse(RESPONSE_DONT_KNOW);
                buttonNotKnow.setBackgroundColor(mContext.getResources()
                        .getColor(R.color.quantitative_color));
                textViewNotKnow.setTextColor(mContext.getResources()
                        .getColor(R.color.white));
                // The arguments go in this order: response, flashcard ID, original order.
                responseClickListener.onResponseChanged(RESPONSE_DONT_KNOW,
                        mFlashcard.getFlashcard().getFlashcardID(), mFlashcard.getOriginalOrder());

                swipeAfterDelay();
            }
        });

        buttonKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFlashcard.setResponse(RESPONSE_MASTERED);
                buttonKnow.setBackgroundColor(mContext.getResources()
                        .getColor(R.color.writing_color));
                textViewKnow
                        .setTextColor(mContext.getResources().getColor(R.color.white));
                responseClickListener.onResponseChanged(RESPONSE_MASTERED,
                        mFlashcard.getFlashcard().getFlashcardID(), mFlashcard.getOriginalOrder());

                swipeAfterDelay();
            }
        });

        buttonSomewhatknow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFlashcard.setResponse(RESPONSE_SOMEWHAT_KNOW);
                buttonSomewhatknow.setBackgroundColor(mContext.getResources()
                        .getColor(R.color.verbal_color));
                textViewSomewhatKnow.setTextColor(mContext.getResources().getColor(
                        R.color.white));
                responseClickListener.onResponseChanged(RESPONSE_SOMEWHAT_KNOW,
                        mFlashcard.getFlashcard().getFlashcardID(), mFlashcard.getOriginalOrder());

                swipeAfterDelay();
            }
        });

        // Both star icons always show the same image, because this listener sets them together.
        imageStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFlashcard.isStarred()) {
                    imageStar.setImageResource(R.drawable.star_grey);
                    imageStar2.setImageResource(R.drawable.star_grey);
                    mFlashcard.setStarred(false);
                    // onStarredChanged takes the flag, then the original order, then the flashcard
                    // ID, which reverses the ID-and-order sequence used by onResponseChanged.
                    responseClickListener.onStarredChanged(false, mFlashcard.getOriginalOrder(),
                            mFlashcard.getFlashcard().getFlashcardID());
                } else {
                    imageStar.setImageResource(R.drawable.star_filled);
                    imageStar2.setImageResource(R.drawable.star_filled);
                    mFlashcard.setStarred(true);
                    responseClickListener.onStarredChanged(true, mFlashcard.getOriginalOrder(),
                            mFlashcard.getFlashcard().getFlashcardID());
                }
            }
        });

        // imageStar2 forwards its tap to imageStar, so its own click sound is off and only
        // imageStar's performClick plays one.
        imageStar2.setSoundEffectsEnabled(false);
        imageStar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageStar.performClick();
            }
        });
    }

    private void speakOut() {
        String text = mFlashcard.getFlashcard().getQuestionText();
        // QUEUE_FLUSH drops any speech still playing or queued, so repeated taps restart the
        // question instead of stacking it.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    private void swipeAfterDelay() {
        // The Handler binds to the Looper of the calling thread, which here is the UI thread
        // handling the click.
        Handler handler = new Handler();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The false argument swipes the head card out rather than in, and the swipe
                // binders route that to onSwipedOut.
                mSwipeView.doSwipe(false);
            }
        };

        // The 200 ms delay keeps the highlighted button in view briefly before the card moves.
        handler.postDelayed(r, 200);
    }

    public void disableTextToSpeech(){
        // tts exists only after onSwipeHead, so a card that never reached the head has nothing to
        // stop.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    public void onResolved() {

        textViewQText.setText(mFlashcard.getFlashcard().getQuestionText());
        textViewQText2.setText(mFlashcard.getFlashcard().getQuestionText());
        textViewAnswer.setText(mFlashcard.getFlashcard().getAnswerText());

        // A resolved card starts on the question face, so the first tap into flipTheCard shows the
        // answer.
        mIsBackVisible = false;
        cardViewSlide.setClickable(true);

        if (mFlashcard.isStarred()) {
            imageStar2.setImageResource(R.drawable.star_filled);
            imageStar.setImageResource(R.drawable.star_filled);
        } else {
            imageStar.setImageResource(R.drawable.star_grey);
            imageStar2.setImageResource(R.drawable.star_grey);

        }

        setCategoryType();
        setOrderText();

        // Both faces call flipTheCard; the clickable flags it sets decide which face receives the
        // tap.
        cardViewSlide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipTheCard();
            }
        });

        cardViewSlide2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipTheCard();
            }
        });

        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speakOut();
            }
        });

        soundButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speakOut();
            }
        });

        setListenersOnResponseButtons();
    }

    public void onSwipeCancelState() {
        mSwipeView.enableTouchSwipe();
        // Enabling and then disabling in this order leaves touch swiping disabled when the method
        // returns.
        mSwipeView.disableTouchSwipe();
    }

    public void onSwipeHead() {
        // A new engine is created every time a card becomes the head. onInit sets US English and a
        // 0.9 speech rate unless initialisation reports ERROR.
        tts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.US);
                    tts.setSpeechRate(0.9f);
                }
            }
        });

        // Uses the current order, which setOrder may have changed, not the original order sent to
        // the listener.
        FlashcardActivity.topCardId = mFlashcard.getOrder();
    }

    public void onSwipeIn() {
        // Puts this same instance back into the swipe view, with its flashcard and star state
        // unchanged.
        mSwipeView.addView(this);
    }

    /**
     * Speech stops first. A card whose response filter is on is handed to mSwipeView.addView when
     * the starred filter is off or the card is starred. For example, a starred "somewhat" card with
     * both filters on is kept, while the same card unstarred falls through to onCardRemoved.
     */
    public void onSwipedOut() {
        disableTextToSpeech();
        int response = mFlashcard.getResponse();
        boolean starred = mFlashcard.isStarred();

        // A card whose category passes the active filters goes back into the stack
        if (response == RESPONSE_NEW_CARD) {
            if (FlashcardActivity.newCardFilter) {
                if (!FlashcardActivity.starredFilterEnabled) {
                    mSwipeView.addView(this);
                    return;

                } else if (starred) {
                    mSwipeView.addView(this);
                    return;
                }
            }

        } else if (response == RESPONSE_DONT_KNOW) {
            if (FlashcardActivity.dontKnowFilter) {
                if (!FlashcardActivity.starredFilterEnabled) {
                    mSwipeView.addView(this);
                    return;

                } else if (starred) {
                    mSwipeView.addView(this);
                    return;
                }
            }

        } else if (response == RESPONSE_SOMEWHAT_KNOW) {
            if (FlashcardActivity.somewhatKnowFilter) {
                if (!FlashcardActivity.starredFilterEnabled) {
                    mSwipeView.addView(this);
                    return;

                } else if (starred) {
                    mSwipeView.addView(this);
                    return;
                }
            }

        } else if (response == RESPONSE_MASTERED) {
            if (FlashcardActivity.masteredFilter) {
                if (!FlashcardActivity.starredFilterEnabled) {
                    mSwipeView.addView(this);
                    return;

                } else if (starred) {
                    mSwipeView.addView(this);
                    return;
                }
            }
        }

        // Reached when no filter branch returned, including any response code outside 0 to 3.
        responseClickListener.onCardRemoved(mFlashcard.getOriginalOrder());
    }

    public void setOrder(int order) {
        // onSwipeHead later copies this order into topCardId.
        mFlashcard.setOrder(order);
    }

    public void setOrderText() {
        // The count view may be null before binding or after unbind, so it is checked first; it is
        // only ever blanked.
        if(textViewCount != null){
            textViewCount.setText("");
        }
    }

    public void setTotalCards(int total) {
        // Replaces the total given to the constructor.
        numberTotalCards = total;
    }
}
