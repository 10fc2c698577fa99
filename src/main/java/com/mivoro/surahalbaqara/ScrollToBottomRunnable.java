/*
 * Scrolls Audio102066's track info view to the vertical offset saved in trackInfoScrollY, with the
 * horizontal offset at 0.
 */
package com.mivoro.surahalbaqara;

import android.widget.ScrollView;

final class ScrollToBottomRunnable implements Runnable {
    ScrollToBottomRunnable(Audio102066 activity, ScrollView scrollView) { 
        this.activity = activity; 
        this.scrollView = scrollView; 
    }

    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
    
    final Audio102066 activity;
    final ScrollView scrollView;
}
