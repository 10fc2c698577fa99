package com.mivoro.surahalbaqara;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the blink runnable over and over on the main thread while started. Starting twice keeps
 * one loop. Stopping leaves the view as the last run left it: callers show it again.
 */
final class AutoHideController implements Runnable {

    static final long BLINK_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean started;

    AutoHideController(Runnable blink) {
        this.blink = blink;
    }

    void start() {
        if (!started) {
            started = true;
            handler.postDelayed(this, BLINK_MILLIS);
        }
    }

    void stop() {
        started = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        blink.run();
        handler.postDelayed(this, BLINK_MILLIS);
    }
}
