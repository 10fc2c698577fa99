/*
 * Toggles the activity's timeCurrent view on each run, with pendingBind as the phase flag, and
 * does nothing while timeCurrent is null.
 */
package com.mivoro.surahalbaqara;

final class BlinkRunnable implements Runnable {
    final Audio102058 activity;

    BlinkRunnable(Audio102058 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        if (this.activity.timeCurrent != null) {
            if (this.activity.pendingBind) {
                this.activity.timeCurrent.setVisibility(0);
            } else {
                this.activity.timeCurrent.setVisibility(4);
            }
            // Flipping the flag makes the next run do the opposite: true shows the view (0), false
            // hides it (4) but keeps its layout space.
            this.activity.pendingBind = !this.activity.pendingBind;
        }
    }
}
