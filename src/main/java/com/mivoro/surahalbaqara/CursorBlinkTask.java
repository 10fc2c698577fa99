/*
 * Flips a view between visible and invisible once per run, then inverts blinkOn so the next run
 * shows the opposite state. The run does not reschedule itself.
 */
package com.mivoro.surahalbaqara;

final class CursorBlinkTask
    implements Runnable
{

    final Audio102064 player;

    CursorBlinkTask(Audio102064 audioplayer)
    {
        player = audioplayer;
    }

    public final void run()
    {
        if (player.blinkingView != null)
        {
            // 0 and 4 are View.VISIBLE and View.INVISIBLE, so the view keeps its layout space
            // while hidden. If blinkingView is null, blinkOn is not flipped either.
            if (player.blinkOn)
            {
                player.blinkingView.setVisibility(0);
            } else
            {
                player.blinkingView.setVisibility(4);
            }
            Audio102064 audioplayer = player;
            boolean flag;
            if (!player.blinkOn)
            {
                flag = true;
            } else
            {
                flag = false;
            }
            audioplayer.blinkOn = flag;
        }
    }
}
