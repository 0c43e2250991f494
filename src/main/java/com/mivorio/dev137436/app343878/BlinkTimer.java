package com.mivorio.dev137436.app343878;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running is set. The owner starts it by
 * posting tick and stops it by removing tick.
 */
public class BlinkTimer {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval = 500L;
    public volatile boolean running;
    public final Runnable tick;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
