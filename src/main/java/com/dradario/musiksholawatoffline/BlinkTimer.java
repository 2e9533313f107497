/*
 * Repeats an action every half second on the main looper between start() and stop(). start() posts
 * the single Tick with a delay. Each run of Tick performs the action and posts itself again only
 * while running is true. stop() therefore has to both clear the flag and remove the pending post.
 * running is a plain field that the Tick reads on the main thread, where the handler delivers it.
 */
package com.dradario.musiksholawatoffline;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Runs a Runnable on the main thread at a fixed interval, from start() until stop(). The screens
 * use it to blink the current time while playback is paused.
 */
public class BlinkTimer {

    /**
     * 500 ms, so the first action comes half a second after start(), not at once.
     */
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    /**
     * One Tick serves the timer's whole life, so removeCallbacks(tick) in stop() finds every post
     * that is still pending.
     */
    private final Tick tick = new Tick(this);
    private boolean running;

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    /**
     * Starts ticking; calling it again while running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Clearing the flag alone would leave one post queued; removing it ends the ticks at once,
        // and a later start() posts afresh.
        handler.removeCallbacks(tick);
    }

    /**
     * The posted tick holds its timer weakly, so a timer whose screen is gone without stopping it
     * does not keep the screen in memory; the ticks end once the timer is collected.
     */
    private static class Tick implements Runnable {

        private final WeakReference<BlinkTimer> timerRef;

        Tick(BlinkTimer timer) {
            timerRef = new WeakReference<BlinkTimer>(timer);
        }

        @Override
        public void run() {
            BlinkTimer timer = timerRef.get();
            if (timer != null && timer.running) {
                timer.action.run();
                timer.handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    }
}
