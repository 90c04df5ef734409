package com.syteto.wardamusic;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis while running is set. The caller posts task to start it and
 * removes it from handler to stop it.
 */
final class BlinkController {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;
    long intervalMillis = 500;

    BlinkController(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                // Stopping means clearing running or removing task from handler. A run that finds
                // running false posts nothing more, so the loop ends.
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
