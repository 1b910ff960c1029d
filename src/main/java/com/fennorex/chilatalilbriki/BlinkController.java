/*
 * Calls the given tick on the main thread every 500 ms from start() until stop(). The repeater
 * runs the tick and posts itself again only while running is set. stop() lowers the flag and also
 * removes the queued post, so a pending tick is dropped.
 */
package com.fennorex.chilatalilbriki;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread between start() and stop().
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeater, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
