/*
 * Scrolls the given ScrollView to trackInfoScrollY on Audio102061. The offset is read at run time,
 * so changes made after posting still apply.
 */
package com.mivoro.surahalbaqara;

import android.widget.ScrollView;

final class ScrollToPositionTaskAlt implements Runnable {
    final Audio102061 activity;
    final ScrollView scrollView;

    ScrollToPositionTaskAlt(Audio102061 activityForRunnable, ScrollView scrollView) {
        this.activity = activityForRunnable;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
