/*
 * Scrolls the given scroll view to the left edge at trackInfoScrollY. The offset is read when the
 * runnable runs, not when it is built.
 */
package com.mivoro.surahalbaqara;

import android.widget.ScrollView;

final class ScrollToPositionRunnable5 implements Runnable {
    ScrollToPositionRunnable5(Audio102065 activity, ScrollView scrollView) { 
        this.activity = activity; 
        this.scrollView = scrollView; 
    }

    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
    
    final Audio102065 activity;
    final ScrollView scrollView;
}
