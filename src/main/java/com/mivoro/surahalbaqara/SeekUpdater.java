/*
 * Refreshes Audio102054's seek bar and time label from the service's position, once a second while
 * it plays.
 */
package com.mivoro.surahalbaqara;

final class SeekUpdater
    implements Runnable
{
    final Audio102054 audio;

    SeekUpdater(Audio102054 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        if(audio.audioService != null && audio.seekBar != null)
        {
            int i = audio.audioService.getPosition();
            // A position of -1 still goes to the bar, but the label shows 0:00 rather than a
            // formatted time; otherwise 90000 reads 1:30.
            if(i != -1)
            {
                audio.seekBar.setProgress(i);
                audio.setCurrentTime(TimeFormatter.format(i));
            } else
            {
                audio.seekBar.setProgress(i);
                audio.setCurrentTime("0:00");
            }
            // Pausing or stopping ends the cycle. seekUpdater must be posted again to restart it.
            if(audio.audioService.isPlaying())
                audio.seekBar.postDelayed(audio.seekUpdater, 1000L);
        }
    }
}
