/*
 * Callback that reports a selected position as a single int.
 */
package app.nav.listener;

public interface PositionListener {

    void onPositionSelected(int position);
}
