/*
 * Scrolls the given ScrollView to the player's infoScrollY, with x at 0. The offset is read at run
 * time, so later changes apply.
 */
package com.mivoro.surahalbaqara;

import android.widget.ScrollView;

final class SecondaryScrollToPositionTask
    implements Runnable
{

    final Audio102064 player;
    final ScrollView scrollView;

    SecondaryScrollToPositionTask(Audio102064 audioplayer, ScrollView scrollview)
    {
        player = audioplayer;
        scrollView = scrollview;
    }

    public final void run()
    {
        scrollView.scrollTo(0, player.infoScrollY);
    }
}
