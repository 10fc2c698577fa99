/*
 * Restores a ScrollView to the activity's saved trackInfoScrollY offset, always with a horizontal
 * offset of 0.
 */
package com.mivoro.surahalbaqara;

import android.widget.ScrollView;

final class PrimaryScrollRunnable implements Runnable {
    
    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

    PrimaryScrollRunnable(Audio102050 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    final Audio102050 activity;
    final ScrollView scrollView;
}
