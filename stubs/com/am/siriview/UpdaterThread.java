// Stand-in for SiriView (not served by any registry): redraws a DrawView on the UI thread every refresh
// interval with the latest level, until interrupted or the activity is destroyed.
package com.am.siriview;

import android.app.Activity;

public class UpdaterThread extends Thread {

    private final int refreshMs;
    private final DrawView view;
    private final Activity activity;
    private volatile float level;

    public UpdaterThread(int refreshMs, DrawView view, Activity activity) {
        this.refreshMs = refreshMs;
        this.view = view;
        this.activity = activity;
        setDaemon(true);
    }

    public void setPRog(float level) {
        this.level = level;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted() && !activity.isDestroyed()) {
                Thread.sleep(refreshMs);
                final float current = level;
                activity.runOnUiThread(() -> view.update(current));
            }
        } catch (InterruptedException ignored) {
        }
    }
}
