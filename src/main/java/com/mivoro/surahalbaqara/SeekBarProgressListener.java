/*
 * Turns seek bar movements into seeks on the player's audio service and updates the elapsed-time
 * text. The touch start and stop events are ignored.
 */
package com.mivoro.surahalbaqara;

import android.widget.SeekBar;

final class SeekBarProgressListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    final Audio102064 player;

    SeekBarProgressListener(Audio102064 audioplayer)
    {
        player = audioplayer;
    }

    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
    {
        // Only changes made by the user act. Calls to setProgress from code, and any change while
        // no service is bound, do nothing here.
        if (flag && player.audioService != null)
        {
            // The time text follows the thumb even when canSeek is false, so the label can differ
            // from the real position.
            if (player.canSeek())
            {
                player.audioService.seekTo(i);
            }
            player.setTimeText(TimeFormatter.format(i));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }
}
