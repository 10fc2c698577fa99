package com.mivoro.surahalbaqara;

import android.widget.TextView;

final class SecondaryBlinkRunnable implements Runnable {

    // Toggles the time view's visibility on each run so it blinks.
    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.stateRestored) {
                activity.timeCurrentView.setVisibility(TextView.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(TextView.INVISIBLE);
            }
            // stateRestored doubles as the blink phase: true means the next run shows the view.
            // Nothing happens until the view exists.
            activity.stateRestored = !activity.stateRestored;
        }
    }

    SecondaryBlinkRunnable(Audio102051 activity) {
        this.activity = activity;
    }

    final Audio102051 activity;
}
