package com.elnovan.montreal;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). Starting a
 * running controller or stopping a stopped one does nothing.
 */
public class BlinkController {
    /**
     * The delay between ticks is measured from the end of each tick, so they come 500 ms plus the
     * tick's run time apart.
     */
    static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkController(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // The tick reposts itself, so it repeats until stop removes the pending post.
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        // This drops only the post that has not run yet. Called on the main thread, no tick
        // follows stop.
        handler.removeCallbacks(tick);
    }
}
