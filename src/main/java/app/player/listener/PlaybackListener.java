package app.player.listener;

/**
 * Callbacks for playback position, play state and range updates.
 */
public interface PlaybackListener {

    void onPosition(int i);
    void onStateChanged(boolean playing, int percentage, int bufferPercentage);
    void onRangeChanged(int min, int max, int current);
}
