/*
 * Scrolls the given ScrollView to the player's saved infoScrollY with x fixed at 0. The value is
 * read when the task runs, not when it is created.
 */
package com.mivoro.surahalbaqara;

import android.widget.ScrollView;

final class ScrollToPositionTask2
    implements Runnable
{

    final Audio102063 player;
    final ScrollView scrollView;

    ScrollToPositionTask2(Audio102063 audioplayer, ScrollView scrollview)
    {
        player = audioplayer;
        scrollView = scrollview;
    }

    public final void run()
    {
        scrollView.scrollTo(0, player.infoScrollY);
    }
}
