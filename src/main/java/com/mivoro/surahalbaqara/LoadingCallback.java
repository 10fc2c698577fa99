/*
 * Each run alternates the view between visible (0) and invisible (4).
 */
package com.mivoro.surahalbaqara;

/**
 * Blinks the current time of Audio102057 while the player is paused.
 */
final class LoadingCallback implements Runnable {
    final Audio102057 activity;

    LoadingCallback(Audio102057 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        if (this.activity.currentTimeView != null) {
            if (this.activity.downloadEnabled) {
                this.activity.currentTimeView.setVisibility(0);
            } else {
                this.activity.currentTimeView.setVisibility(4);
            }
            // downloadEnabled serves only as the blink phase. It is flipped after each run, so the
            // next run does the opposite.
            this.activity.downloadEnabled = !this.activity.downloadEnabled;
        }
    }
}
