/*
 * Keeps one deck's cards in memory for a list screen and loads them from the database helper,
 * either in a background task that posts to LiveData or synchronously on first access. loadCards
 * merges three lookups: the deck's flashcards, saved answers keyed by card id, and starred flags
 * keyed by card id. saveResponse and setStarred first change the cached card and then persist the
 * change, while filterCards picks cards by response status and star flag. setDeckId must run
 * before any load, since deckId starts at -1 and every lookup uses it.
 */
package app.flashcard;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zenlafen.gre.helpers.database.AppDatabaseHelper;
import com.zenlafen.gre.helpers.model.Flashcard;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Loads the cards of one deck along with each card's saved answer and starred flag, and filters
 * them by answer status. Status codes: 0 new, 1 mastered, 2 don't know, 3 somewhat know.
 */
public class CardListViewModel extends androidx.lifecycle.AndroidViewModel {

    /**
     * Stays -1 until setDeckId is called, so a load or a session-index lookup made earlier queries
     * the database with -1.
     */
    private int deckId=-1;
    private boolean showStarred;
    private boolean showDontKnow=false;
    private boolean showMastered;
    private boolean showNew;
    private  boolean showSomewhat;
    private boolean randomOrder;
    private boolean cardsRequested;
    private int selectedIndex;
    /**
     * Assigned on the background task's thread and read on the main thread; volatile makes the
     * newly assigned list reference visible to the other thread.
     */
    private volatile ArrayList<LocalFlashcard> cards;
    /**
     * Null until getCardsLiveData creates it. fetchCards uses that null check to decide whether a
     * load has already started, and resetLiveData sets it back to null so the next fetchCards
     * starts a new load.
     */
    private MutableLiveData<ArrayList<LocalFlashcard>> cardsLiveData;
    private ArrayList<LocalFlashcard> filteredCards;
    /**
     * These codes match the values stored in the saved answers. Status 0, for new cards, is
     * written as a literal in filterCards.
     */
    private static int statusDontKnow = 2;
    private static int statusSomewhat = 3;
    private static int statusMastered = 1;
    /**
     * Saved with every answer. It stays 0 until refreshSessionIdx reads the real value from the
     * database.
     */
    private int sessionIdx=0;

    /**
     * Runs loadCards off the main thread and hands the list over with postValue, the LiveData
     * setter that may be called from a background thread. Observers then receive the list on the
     * main thread.
     */
    class LoadCardsTask extends AsyncTask<Integer, String, String> {



        @Override
        protected String doInBackground(Integer... integers) {
            cardsLiveData.postValue(loadCards());
            return null;
        }
    }

    /**
     * Builds one LocalFlashcard for each database card. Its order is its position in the database
     * list, and seen is always false. For example, a card with id 17 and answers {"17":2} gets
     * response 2. A card missing from answers gets 0 (new), and a card missing from starred gets
     * false.
     */
    private ArrayList<LocalFlashcard> loadCards() {
        ArrayList<LocalFlashcard> cards = new ArrayList<LocalFlashcard>();
        ArrayList<Flashcard> list = AppDatabaseHelper.getInstance(getApplication()).getFlashcards(deckId);
        JSONObject answers = AppDatabaseHelper.getInstance(getApplication()).getAnsweredFlashcards(deckId);
        JSONObject starred = AppDatabaseHelper.getInstance(getApplication()).getFavoritedFlashcards(0);
        for (int i =0;i<list.size();i++) {
            // Card ids are turned into strings with +"" because JSONObject keys are strings.
            cards.add(new LocalFlashcard(list.get(i), false,
                    starred.optBoolean(list.get(i).getFlashcardID()+"", false),
                    i,
                    answers.optInt(list.get(i).getFlashcardID()+"", 0)

                    ));
        }

        // Published only once full, since the main thread may read it while a load runs.
        return this.cards = cards;
    }

    public void setShowStarred(boolean showStarred) {
        this.showStarred = showStarred;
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

    public void setRandomOrder(boolean randomOrder) {
        this.randomOrder = randomOrder;
    }

    /**
     * Updates the first card with a matching id in memory, then saves the answer under the session
     * index held in sessionIdx. That index is 0 until refreshSessionIdx has run.
     */
    public void saveResponse(int order, int status, int flashcardId){
        // If the background load has not yet set cards, this loads them synchronously on the
        // calling thread.
        ensureLoaded();
        // The scan stops at the first card with the id. If no card matches, memory is left
        // unchanged, but the answer below is still written.
        for (int i = 0; i< cards.size(); i++){
            if (cards.get(i).getFlashcard().getFlashcardID() == flashcardId){
                cards.get(i).setResponse(status);
                break;
            }
        }

        AppDatabaseHelper.getInstance(getApplication()).saveFlashcardAnswer(deckId, flashcardId, sessionIdx, status);


    }

    // Starts loading the deck's cards and its session index; after a rotation it loads nothing.
    public void fetchCards() {
        // refreshSessionIdx runs a database query on the calling thread before the asynchronous
        // card load starts.
        if (cardsLiveData == null) {
            refreshSessionIdx();
            getCardsLiveData();
        }
    }

    public boolean isCardsRequested() {
        return cardsRequested;
    }

    public void setCardsRequested(boolean cardsRequested) {
        this.cardsRequested = cardsRequested;
    }

    /**
     * The result depends on deckId, so call this after setDeckId.
     */
    public void refreshSessionIdx() {
        sessionIdx = AppDatabaseHelper.getInstance(getApplication()).getNextFcSessionIdx(deckId);
    }

    /**
     * Used by the methods that change cards, so that they work even before the asynchronous load
     * has finished.
     */
    private void ensureLoaded() {
        if(cards == null) {
            loadCards();
        }
    }

    public void setStarred(int flashcardId, boolean starred) {
        // As in saveResponse, the in-memory card and the database are updated separately, and the
        // database write happens even when no card matches.
        ensureLoaded();
        for (int i = 0; i< cards.size(); i++){
            if (cards.get(i).getFlashcard().getFlashcardID()== flashcardId){
                cards.get(i).setStarred(starred);
                break;
            }
        }
        AppDatabaseHelper.getInstance(getApplication()).setFlashcardFavorited(flashcardId, starred);
    }

    public int getDeckId() {
        return deckId;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Returns only what setFilteredCards stored. filterCards does not update this field.
     */
    public ArrayList<LocalFlashcard> getFilteredCards() {
        return filteredCards;
    }

    // Keeps the cards whose response matches an enabled status; optionally only starred ones.
    public ArrayList<LocalFlashcard> filterCards(boolean newCards, boolean dontKnow, boolean somewhatKnow, boolean mastered, boolean starred) {
        ArrayList<LocalFlashcard> filteredCards;
        ArrayList<LocalFlashcard> allCards=getAllCards();
        filteredCards = new ArrayList<>();
        // With all four statuses enabled, response values are not checked, so a card with any
        // response value passes. Without the star filter, the result is the cached list itself
        // rather than a copy, so changes to it also change the cache.
        if (newCards && dontKnow && somewhatKnow && mastered) {
            if (!starred){
                filteredCards = allCards;
            }else {
                for (int i = 0; i < allCards.size(); i++) {
                    if (allCards.get(i).isStarred()){
                        filteredCards.add(allCards.get(i));
                    }
                }
            }

        } else {
            // A card has one response value, so at most one of the four checks below matches, and
            // each card is added at most once, in its original order. For example, with newCards
            // and mastered on and starred on, a starred card with response 1 is kept, while a
            // response-2 card or an unstarred response-1 card is dropped.
            for (int i = 0; i < allCards.size(); i++) {
                int status = allCards.get(i).getResponse();
                boolean favorite = allCards.get(i).isStarred();

                if (newCards && status == 0) {
                    if (!starred){
                        filteredCards.add(allCards.get(i));
                    }else if (favorite) {
                        filteredCards.add(allCards.get(i));
                    }

                }

                if (dontKnow && status == statusDontKnow) {
                    if (!starred){
                        filteredCards.add(allCards.get(i));
                    }else if (favorite) {
                        filteredCards.add(allCards.get(i));
                    }
                }
                if (somewhatKnow && status == statusSomewhat) {
                    if (!starred){
                        filteredCards.add(allCards.get(i));
                    }else if (favorite) {
                        filteredCards.add(allCards.get(i));
                    }
                }
                if (mastered && status == statusMastered) {
                    if (!starred){
                        filteredCards.add(allCards.get(i));
                    }else if (favorite) {
                        filteredCards.add(allCards.get(i));
                    }
                }
            }
        }
        return filteredCards;
    }




    /**
     * Returns the shared cached list and loads it synchronously first if needed, so callers that
     * change the result also change the cache.
     */
    public ArrayList<LocalFlashcard> getAllCards() {
        if(cards == null) {
            loadCards();
        }
        return cards;
    }

    public int getSessionIdx() {
        return sessionIdx;
    }

    /**
     * Only the first call creates the LiveData and starts a load. Later calls return the same
     * object, so observers added before the post receive the list when the task finishes.
     */
    public LiveData<ArrayList<LocalFlashcard>> getCardsLiveData() {
        if(cardsLiveData == null) {
            cardsLiveData = new MutableLiveData<>();
            new LoadCardsTask().execute();
        }
        return cardsLiveData;
    }

    public CardListViewModel(Application application) {
        super(application);
    }

    public boolean isShowStarred() {
        return showStarred;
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

    public boolean isRandomOrder() {
        return randomOrder;
    }


    /**
     * Changing the deck does not discard cards or the LiveData that were already loaded.
     */
    public void setDeckId(int deckId) {
        this.deckId = deckId;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setFilteredCards(ArrayList<LocalFlashcard> filteredCards) {
        this.filteredCards = filteredCards;
    }

    /**
     * Only the LiveData is cleared. The cards cache stays, so ensureLoaded will not reload, but
     * the next fetchCards starts a task whose result replaces it.
     */
    public void resetLiveData() {
        cardsLiveData = null;
    }
}
