package com.mivoro.surahalbaqara;

import android.widget.TextView;

final class PrimaryBlinkRunnable implements Runnable {

    // Toggles the time view's visibility on each run so it blinks.
    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.loadingFlag) {
                activity.currentTimeView.setVisibility(TextView.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(TextView.INVISIBLE);
            }
            // loadingFlag doubles as the blink phase: true means the next run shows the view. Nothing
            // happens until the view exists.
            activity.loadingFlag = !activity.loadingFlag;
        }
    }

    PrimaryBlinkRunnable(Audio102050 activity) {
        this.activity = activity;
    }

    final Audio102050 activity;
}
