/*
 * Applies Audio102058's trackInfoScrollY to the given ScrollView, with x kept at 0; the value is
 * read at run time, not at construction.
 */
package com.mivoro.surahalbaqara;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
    final Audio102058 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable2(Audio102058 audio, ScrollView scrollView) {
        this.activity = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
