/*
 * Sets the seek bar and elapsed-time text from the audio service's position. While playback
 * continues, it posts player.progressUpdater again one second later, so updates repeat only during
 * play.
 */
package com.mivoro.surahalbaqara;

final class PlaybackProgressTask
    implements Runnable
{

    final Audio102064 player;

    PlaybackProgressTask(Audio102064 audioplayer)
    {
        player = audioplayer;
    }

    public final void run()
    {
        if (player.audioService != null)
        {
            if (player.seekBar != null)
            {
                int i = player.audioService.getPosition();
                // A position of -1 still goes to the bar unchanged, but the text shows 0:00
                // instead of a formatted time.
                if (i != -1)
                {
                    player.seekBar.setProgress(i);
                    player.setTimeText(TimeFormatter.format(i));
                } else
                {
                    player.seekBar.setProgress(i);
                    player.setTimeText("0:00");
                }
                // When playback has stopped, the chain ends here and progressUpdater must be
                // posted again to restart it.
                if (player.audioService.isPlaying())
                {
                    player.seekBar.postDelayed(player.progressUpdater, 1000L);
                }
            } else
            {
                Audio102064 audioplayer = player;
            }
        }
    }
}
