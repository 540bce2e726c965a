/*
 * Keeps one seconds counter per index and advances only the selected one on each one-second tick,
 * counting down or up as fixed at construction. Each change is formatted as mm:ss and passed to
 * the listener. A per-index running flag pauses a counter without removing it. The base timer is
 * given Long.MAX_VALUE so it does not stop by itself, and start and cancel are inherited. The
 * counter and flag lists are exposed and replaceable directly, so callers can save and restore
 * them.
 */
package com.zenlafen.gre.helpers;

import android.os.CountDownTimer;

import java.util.ArrayList;

public class MultiCountdownTimer extends CountDownTimer {

    public interface TimeListener {
        void onTimeUpdated(String timeDisplay);
    }

    private int currentIndex;
    private long durationMillis;
    private ArrayList<Long> elapsedTimes;
    private ArrayList<Boolean> runningFlags;
    private boolean countDown;          // true = count down, false = count up
    private TimeListener listener;

    public MultiCountdownTimer(long totalDurationInMillis,
                               int capacity,
                               boolean countDown,
                               TimeListener listener) {
        // The Long.MAX_VALUE length makes the one-second ticks the only driver; onTick ignores
        // millisUntilFinished and uses the stored counters instead.
        super(Long.MAX_VALUE, 1000);

        this.durationMillis = totalDurationInMillis;
        this.countDown = countDown;
        this.elapsedTimes = new ArrayList<>();
        this.runningFlags = new ArrayList<>();

        for (int i = 0; i < capacity; i++) {
            if (countDown) {
                // Stored in seconds, so 90000 ms gives 90 for every slot; every slot also starts
                // with its running flag set.
                elapsedTimes.add(totalDurationInMillis / 1000); // remaining seconds for countdown
            } else {
                elapsedTimes.add(0L); // start at 0 when counting up
            }
            runningFlags.add(true);
        }

        this.currentIndex = 0;
        this.listener = listener;
    }

    /**
     * 125 seconds gives 2 minutes and 5 seconds, shown as "02:05"; minutes are padded to at least
     * two digits but not capped, so 6000 gives "100:00".
     */
    private void notifyDisplay(long secs) {
        long minutes = secs / 60;
        long seconds = secs % 60;

        String timeDisplay = (minutes < 10 ? "0" + minutes : minutes) + ":" +
                (seconds < 10 ? "0" + seconds : seconds);

        if (listener != null) {
            listener.onTimeUpdated(timeDisplay);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public ArrayList<Boolean> getRunningFlags() {
        return runningFlags;
    }

    public ArrayList<Long> getElapsedTimes() {
        return elapsedTimes;
    }

    public long getElapsedTime(int index) {
        return elapsedTimes.get(index);
    }

    public void setElapsedTime(int index, long secs) {
        elapsedTimes.set(index, secs);
    }

    /**
     * Shows the selected counter's stored value at once instead of waiting for the next tick.
     */
    public void selectIndex(int index) {
        this.currentIndex = index;
        long secs = elapsedTimes.get(index);
        notifyDisplay(secs);
    }

    public void setRunning(int index, boolean status) {
        runningFlags.set(index, status);
    }

    public void setRunningFlags(ArrayList<Boolean> runningFlags) {
        this.runningFlags = runningFlags;
    }

    public void setElapsedTimes(ArrayList<Long> times) {
        // The old list is emptied before it is replaced, so a caller still holding it from
        // getElapsedTimes sees it empty; the same list handed back is kept as it is.
        if (times != this.elapsedTimes) this.elapsedTimes.clear();
        this.elapsedTimes = times;
    }

    /**
     * Only clears the flags; ticks keep firing but leave every counter unchanged until a flag is
     * set again.
     */
    public void stopAll() {
        for (int i = 0; i < runningFlags.size(); i++) {
            runningFlags.set(i, false);
        }
    }

    @Override
    public void onFinish() {
        // The argument is ignored by onTick, so this just advances the current counter one more
        // step.
        onTick(durationMillis / 1000);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        try {
            // An index beyond the list's size throws here; the exception is caught below and the
            // tick is skipped.
            long secs = elapsedTimes.get(currentIndex);

            // A paused counter is neither changed nor shown on this tick.
            if (runningFlags.get(currentIndex)) {
                if (countDown) {
                    secs -= 1;
                } else {
                    secs += 1;
                }

                // counting up is capped at one hour
                if (!countDown && secs > 3600) {
                    secs = 3600;
                }

                elapsedTimes.set(currentIndex, secs);
                notifyDisplay(secs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
