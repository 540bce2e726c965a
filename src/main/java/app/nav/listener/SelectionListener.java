package app.nav.listener;

public interface SelectionListener {

    /**
     * Reports a change for the question identified by questionGroupId and questionId.
     */
    void onSelectionChanged(int questionGroupId, int questionId, boolean setIncorrect, String text);
}
