/*
 * Scrolls the given ScrollView to the owner's saved trackInfoScrollY with x fixed at 0; a saved
 * value of 0 puts it at the top.
 */
package com.mivoro.surahalbaqara;

import android.widget.ScrollView;

final class Audio102051ScrollRunnable
    implements Runnable
{
    final Audio102051 audio;
    final ScrollView scrollView;

    Audio102051ScrollRunnable(Audio102051 audio1, ScrollView scrollview)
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
