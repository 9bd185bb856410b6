package com.britero.ProverbiosArabes;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every delayMillis on the main thread while running; the screen uses it to blink the
 * elapsed time while paused.
 */
final class BlinkTask {

    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500;
    volatile boolean running;
    final Runnable runnable;

    BlinkTask(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tick.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
