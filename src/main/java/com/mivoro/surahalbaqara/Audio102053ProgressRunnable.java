/*
 * Updates the seek bar and time text from the player position and, while playing, reposts
 * progressUpdater 1000 ms later, so updates repeat once a second until playback stops.
 */
package com.mivoro.surahalbaqara;

final class Audio102053ProgressRunnable
    implements Runnable
{
    final Audio102053 audio;

    Audio102053ProgressRunnable(Audio102053 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        // Does nothing and does not repost when the service or seek bar is null.
        if(audio.audioService != null)
            if(audio.seekBar != null)
            {
                int i = audio.audioService.getPosition();
                // A position of -1 shows 0:00 instead of a formatted time.
                if(i != -1)
                {
                    audio.seekBar.setProgress(i);
                    audio.setCurrentTimeText(TimeFormatter.format(i));
                } else
                {
                    audio.seekBar.setProgress(i);
                    audio.setCurrentTimeText("0:00");
                }
                if(audio.audioService.isPlaying())
                    audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
            } else
            {
            }
    }
}
