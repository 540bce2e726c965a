package app.player.listener;

/**
 * Callbacks for a flashcard's removal, star and response changes.
 */
public interface PlaybackListener {

    void onCardRemoved(int order);
    void onStarredChanged(boolean starred, int order, int flashcardId);
    void onResponseChanged(int response, int flashcardId, int order);
}
