/*
 * Callback interface that hands a chosen integer index to whoever implements it.
 */
package app.callback;

public interface IndexListener {
    void onIndexSelected(int index);
}
