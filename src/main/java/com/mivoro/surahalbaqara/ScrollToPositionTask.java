/*
 * Scrolls the given ScrollView to the vertical offset in the activity's infoScrollY, reading that
 * value when it runs rather than when it is created.
 */
package com.mivoro.surahalbaqara;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
    final Audio102060 player;
    final ScrollView scrollView;

    ScrollToPositionTask(Audio102060 activityForRunnable, ScrollView scrollView) {
        this.player = activityForRunnable;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, player.infoScrollY);
    }
}
