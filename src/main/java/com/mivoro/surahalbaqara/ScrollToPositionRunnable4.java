/*
 * Scrolls the given view to the activity's scrollY, read when run, so a value reset to zero
 * scrolls to the top.
 */
package com.mivoro.surahalbaqara;

import android.widget.ScrollView;

final class ScrollToPositionRunnable4 implements Runnable
{
    final Audio102062 audio;
    final ScrollView scrollView;
    
    ScrollToPositionRunnable4(final Audio102062 audio, final ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.audio.scrollY);
    }
}
