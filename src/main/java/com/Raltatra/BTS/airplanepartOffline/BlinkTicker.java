package com.Raltatra.BTS.airplanepartOffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread about every 500 ms between start() and stop().
 */
public class BlinkTicker {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public final void run() {
            BlinkTicker.this.task.run();
            BlinkTicker.this.handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTicker(Runnable task) {
        this.task = task;
    }

    /**
     * Starting again while started restarts the ticks instead of adding a second series.
     */
    public void start() {
        this.handler.removeCallbacks(this.tick);
        this.handler.postDelayed(this.tick, INTERVAL_MS);
    }

    public void stop() {
        this.handler.removeCallbacks(this.tick);
    }
}
