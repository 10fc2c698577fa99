/*
 * Toggles the visibility of the activity's current-time view on each run, so that repeated runs
 * make the time blink.
 */
package com.mivoro.surahalbaqara;

import android.view.View;

final class BlinkTask implements Runnable {
    final Audio102061 activity;

    BlinkTask(Audio102061 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.currentTimeView != null) {
            if (this.activity.blinkOn) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // The flag flips only when the view exists. When blinkOn is true the view is shown,
            // and the next run hides it.
            this.activity.blinkOn = !this.activity.blinkOn;
        }
    }
}
