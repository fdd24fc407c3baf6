/*
 * Runs a self-reposting loop on a main-looper Handler. Each pass runs the tick and posts itself
 * again only while running is true. stop clears the flag and removes any pending post, so that
 * with calls on the main thread no tick runs after stop returns.
 */
package com.velrovan.preikanankiri;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started; the screens use it to blink
 * the current time while playback is paused. start() on a running timer changes nothing.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The flag check ends a pass that was already dequeued when stop ran.
            if (BlinkTimer.this.running) {
                BlinkTimer.this.tick.run();
                BlinkTimer.this.handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * The first tick runs at once, then one every interval.
     */
    public void start() {
        if (!this.running) {
            this.running = true;
            // The first tick is posted, not run inline, so it runs after start returns.
            this.handler.post(this.loop);
        }
    }

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.loop);
    }
}
