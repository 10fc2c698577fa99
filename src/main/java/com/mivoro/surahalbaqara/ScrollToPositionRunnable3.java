package com.mivoro.surahalbaqara;

import android.widget.ScrollView;

/// <summary>
/// Runnable that scrolls the given ScrollView back to the activity's
/// saved vertical offset.
/// </summary>
final class ScrollToPositionRunnable3 implements Runnable {
    final Audio102059 audioActivity;
    final ScrollView scrollView;

    ScrollToPositionRunnable3(Audio102059 audioActivity, ScrollView scrollView) {
        this.audioActivity = audioActivity;
        this.scrollView = scrollView;
    }

    public final void run() {
        // The offset is read when the runnable runs, not when it is built; X is always 0.
        scrollView.scrollTo(0, audioActivity.trackInfoScrollY);
    }
}
