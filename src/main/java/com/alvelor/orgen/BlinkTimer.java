package com.alvelor.orgen;

import android.os.Handler;
import android.os.Looper;

/** Runs an action every interval on the main thread once its task is posted, until removed. */
final class BlinkTimer {

    final Handler handler = new Handler(Looper.getMainLooper());
    final int interval = 500;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, interval);
            }
        };
    }
}
