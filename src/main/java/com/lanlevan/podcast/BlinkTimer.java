/*
 * Repeats a task on the main thread every half second until stopped: one Runnable runs the task
 * and then reposts itself to a main-looper Handler. start clears any pending tick before posting,
 * so only one chain of ticks is ever pending.
 */
package com.lanlevan.podcast;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a steady beat until stopped. The pages use it to blink the
 * elapsed time while playback is paused: each tick shows or hides the text.
 */
public class BlinkTimer {
    /** Half a second shown, half a second hidden. */
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after the task keeps the beat going; stop removes this pending post, which
            // ends the chain.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts the beat, the first tick one interval from now. Starting it again restarts it. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    /** No further ticks run; the view is left as the last tick set it. */
    public void stop() {
        handler.removeCallbacks(tick);
    }
}
