package app.nav.listener;

public interface SelectionListener {

    /**
     * Reports the answer id chosen in an option row, or the short answer text as typed.
     */
    void onSelectionChanged(int answerId, int row, boolean multiple, String text);
}
