/*
 * Keeps quiz state for one deck across configuration changes: four status filters plus a
 * starred-only flag, the current card id, pause, initialized and error-count values, and the
 * session index saved with each answer. The first filterCards call loads cards synchronously from
 * three database lookups and caches them; they are never reloaded afterwards. getRotatedCards and
 * shuffleCards both start from filterCards, and when currentCardId is -1 they make their first
 * card the current one. saveResponse and setStarred change the cached card and then persist the
 * change.
 */
package app.flashcard;

import android.app.Application;

import com.zenlafen.gre.helpers.database.AppDatabaseHelper;
import com.zenlafen.gre.helpers.model.Flashcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONObject;

/**
 * Quiz state for one deck: the visibility filters, the current card id, and the session index
 * that is saved with each answer.
 */
public class QuizViewModel extends androidx.lifecycle.AndroidViewModel {

    private int sessionIdx = 0;
    private boolean initialized = false;
    private boolean paused;

    private boolean showDontKnow;
    private boolean showMastered;
    private boolean showNew;
    private boolean showSomewhat;
    private boolean starredOnly;
    /**
     * Starts at 0, not -1, so getRotatedCards and shuffleCards only choose a first card after a
     * caller has set -1.
     */
    private int currentCardId;
    /**
     * These values must match the stored status codes. They are public and not final, so changing
     * one changes which cards filterCards matches.
     */
    public int levelDontKnow = 2, levelSomewhat = 3, levelMastered = 1, levelNew = 0;
    /**
     * Null until the first filterCards call. saveResponse and setStarred iterate it directly, so
     * they rely on a load having happened.
     */
    private ArrayList<LocalFlashcard> cards;
    /**
     * Defaults to 0 and must be set before the first load, because the cache is never rebuilt.
     */
    private int deckId;
    private int errorCount;

    /**
     * Assigns the field before filling it. A card missing from answers gets response 0 (new), and
     * a card missing from starred gets false.
     */
    private ArrayList<LocalFlashcard> loadCards() {
        cards = new ArrayList<>();
        ArrayList<Flashcard> list = AppDatabaseHelper.getInstance(getApplication()).getFlashcards(deckId);
        JSONObject answers = AppDatabaseHelper.getInstance(getApplication()).getAnsweredFlashcards(deckId);
        JSONObject starred = AppDatabaseHelper.getInstance(getApplication()).getFavoritedFlashcards(0);
        for (int i =0;i<list.size();i++) {
            cards.add(new LocalFlashcard(list.get(i), false,
                    starred.optBoolean(list.get(i).getFlashcardID()+"", false),
                    i,
                    answers.optInt(list.get(i).getFlashcardID()+"", 0)

            ));
        }
        return cards;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Expects cards to be loaded already, for example through filterCards; it does not load them
     * itself. The session index is stored with the answer.
     */
    public void saveResponse(int status, int flashcardId){
        for (int i = 0; i< cards.size(); i++){
            if (cards.get(i).getFlashcard().getFlashcardID() == flashcardId){
                cards.get(i).setResponse(status);
                break;
            }
        }

        // The answer is written even when no cached card had this id.
        AppDatabaseHelper.getInstance(getApplication()).saveFlashcardAnswer(deckId, flashcardId, sessionIdx, status);
    }

    public void setSessionIdx(int sessionIdx) {
        this.sessionIdx = sessionIdx;
    }

    /**
     * Like saveResponse, this expects cards to be loaded already.
     */
    public void setStarred(int flashcardId, boolean starred) {
        for (int i = 0; i< cards.size(); i++){
            if (cards.get(i).getFlashcard().getFlashcardID()== flashcardId){
                cards.get(i).setStarred(starred);
                break;
            }
        }
        AppDatabaseHelper.getInstance(getApplication()).setFlashcardFavorited(flashcardId, starred);
    }

    // Returns the filtered cards starting at the current card, wrapping around to the beginning.
    public ArrayList<LocalFlashcard> getRotatedCards() {
        ArrayList<LocalFlashcard> cards = filterCards();

        // For example, filtered ids [4,7,9] with currentCardId 7 give index 1 and the result
        // [7,9,4]. If the id is not found, index stays 0 and the order is unchanged.
        int index = 0;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getFlashcard().getFlashcardID() == currentCardId) {
                index = i;
                break;
            }
        }

        ArrayList<LocalFlashcard> rotated = new ArrayList<>();
        // This fails only for an empty list, where index 0 equals the size, and then an empty list
        // is returned.
        if (index < cards.size()) {
            for (int i = index; i < cards.size(); i++) {
                rotated.add(cards.get(i));
            }
            for (int i = 0; i < index; i++) {
                rotated.add(cards.get(i));
            }
        }

        if(getCurrentCardId() == -1 && !rotated.isEmpty()) {
            setCurrentCardId(rotated.get(0).getFlashcard().getFlashcardID());
        }

        return rotated;
    }

    public int getCurrentCardId() {
        return currentCardId;
    }

    public ArrayList<LocalFlashcard> filterCards() {
        if(cards == null) {
            loadCards();
        }
        ArrayList<LocalFlashcard> filterCards = new ArrayList<>();
        // With all four statuses on and starredOnly off, the cached list itself is returned, so
        // any caller that reorders the result also reorders the cache.
        if (showNew && showDontKnow && showSomewhat && showMastered) {
            if (!starredOnly) {
                filterCards = cards;
            } else {
                for (int i = 0; i < cards.size(); i++) {
                    if (cards.get(i).isStarred()) {
                        filterCards.add(cards.get(i));
                    }
                }
            }
        } else {
            // Each card has a single level, so it matches at most one branch and is added once, in
            // its cached order. For example, with showNew and showMastered on, levels [0,2,1] keep
            // the first and third cards.
            for (int i = 0; i < cards.size(); i++) {

                int level = cards.get(i).getResponse();
                boolean favorite = cards.get(i).isStarred();

                if (showNew && level == levelNew) {
                    if (!starredOnly) {
                        {
                            filterCards.add(cards.get(i));
                        }
                    } else if (favorite) {
                        filterCards.add(cards.get(i));
                    }
                }
                if (showDontKnow && level == levelDontKnow) {
                    if (!starredOnly) {
                        filterCards.add(cards.get(i));
                    } else if (favorite) {
                        filterCards.add(cards.get(i));
                    }
                }
                if (showSomewhat && level == levelSomewhat) {
                    if (!starredOnly) {
                        filterCards.add(cards.get(i));
                    } else if (favorite) {
                        filterCards.add(cards.get(i));
                    }
                }
                if (showMastered && level == levelMastered) {
                    if (!starredOnly) {
                        filterCards.add(cards.get(i));
                    } else if (favorite) {
                        filterCards.add(cards.get(i));
                    }
                }
            }
        }

        return filterCards;
    }

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Collections.shuffle reorders the filtered list in place. In the fast path of filterCards
     * that list is the cache, so later filterCards and getRotatedCards calls see the shuffled
     * order.
     */
    public ArrayList<LocalFlashcard> shuffleCards() {
        ArrayList<LocalFlashcard> shuffledCards = filterCards();
        Collections.shuffle(shuffledCards);
        if (getCurrentCardId()==-1 && !shuffledCards.isEmpty()) {
            setCurrentCardId(shuffledCards.get(0).getFlashcard().getFlashcardID());
        }
        return shuffledCards;
    }

    public boolean isShowDontKnow() {
        return showDontKnow;
    }

    public boolean isShowMastered() {
        return showMastered;
    }

    public boolean isShowNew() {
        return showNew;
    }

    public boolean isShowSomewhat() {
        return showSomewhat;
    }

    public boolean isStarredOnly() {
        return starredOnly;
    }

    public QuizViewModel(Application application) {
        super(application);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Picks one of four phrases for status 0 to 3 with equal chance, so for status 2 "ok. " comes
     * up half the time. For any other status the array stays all null and null is returned. Each
     * phrase ends in a space so it can be put before further text.
     */
    public String pickFeedbackPhrase(int status){
        String res[] = new String[4];
        if (status == 0){
            res[0] = "Did you get this one right? ";
            res[1] = "Did you know it? ";
            res[2] = "Did you know the answer? ";
            res[3] = "Did you get it? ";
        } else if (status == 1){
            res[0] = "Great. ";
            res[1] = "Awesome. ";
            res[2] = "Good. ";
            res[3] = "Well Done. ";
        } else if (status == 2){
            res[0] = "Alright. ";
            res[1] = "Good. ";
            res[2] = "ok. ";
            res[3] = "ok. ";
        } else if (status == 3) {
            res[0] = "No worries. ";
            res[1] = "No Problem. ";
            res[2] = "Alright. ";
            res[3] = "ok. ";
        }
        Random rand = new Random();
        int cur =  rand.nextInt(4);
        return res[cur];
    }

    public void setDeckId(int deckId) {
        this.deckId = deckId;
    }

    public void setShowDontKnow(boolean showDontKnow) {
        this.showDontKnow = showDontKnow;
    }

    public void setShowMastered(boolean showMastered) {
        this.showMastered = showMastered;
    }

    public void setShowNew(boolean showNew) {
        this.showNew = showNew;
    }

    public void setShowSomewhat(boolean showSomewhat) {
        this.showSomewhat = showSomewhat;
    }

    public void setStarredOnly(boolean starredOnly) {
        this.starredOnly = starredOnly;
    }

    public void setCurrentCardId(int currentCardId) {
        this.currentCardId = currentCardId;
    }
}
