/*
 * Scrolls Audio102054's track info view back to the vertical offset saved in trackInfoScrollY,
 * with the horizontal offset at 0.
 */
package com.mivoro.surahalbaqara;

import android.widget.ScrollView;

final class ScrollToEndRunnable
    implements Runnable
{
    final Audio102054 audio;
    final ScrollView scrollView;

    ScrollToEndRunnable(Audio102054 audio1, ScrollView scrollview)
    {
        audio = audio1;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
