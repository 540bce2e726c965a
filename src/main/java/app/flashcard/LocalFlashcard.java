/*
 * Wraps a database Flashcard with state used in the app: the saved answer status, the starred
 * flag, a seen flag, and the card's position in the loaded list. order starts equal to
 * originalOrder and can be changed with setOrder, while originalOrder stays fixed.
 */
package app.flashcard;

import com.zenlafen.gre.helpers.model.Flashcard;

public class LocalFlashcard {
    private Flashcard flashcard;
    /**
     * Uses the view models' status codes: 0 new, 1 mastered, 2 don't know, 3 somewhat know.
     */
    private int response;
    /**
     * Set only by the constructor and read only by toString.
     */
    private boolean seen;
    private boolean starred;
    private int originalOrder;
    private int order;
    public LocalFlashcard(Flashcard flashcard, boolean seen, boolean favorite, int orderVal, int response) {

        this.flashcard=flashcard;
        this.seen=seen;
        this.starred =favorite;
        originalOrder =orderVal;
        order =originalOrder;
        this.response=response;
    }

    public Flashcard getFlashcard() {
        return flashcard;
    }

    public int getOrder() {
        return order;
    }

    public int getOriginalOrder() {
        return originalOrder;
    }

    public int getResponse() {
        return response;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setResponse(int response) {
        this.response = response;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    @Override
    public String toString() {
        return "LocalFlashcard{" +
                "flashcard=" + flashcard +
                ", response=" + response +
                ", seen=" + seen +
                ", starred=" + starred +
                '}';
    }
}
