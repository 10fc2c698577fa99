/*
 * Scrolls the given ScrollView to the owner's saved trackInfoScrollY with x fixed at 0; a saved
 * value of 0 puts it at the top.
 */
package com.mivoro.surahalbaqara;

import android.widget.ScrollView;

final class Audio102053ScrollRunnable
    implements Runnable
{
    final Audio102053 audio;
    final ScrollView scrollView;

    Audio102053ScrollRunnable(Audio102053 audio1, ScrollView scrollview)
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
