/*
 * Restores the vertical offset saved in the activity's trackInfoScrollY on the given ScrollView,
 * with x fixed at 0; the offset is read when run, not when built.
 */
package com.mivoro.surahalbaqara;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Audio102057 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio102057 audio, ScrollView scrollView) {
        this.activity = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
