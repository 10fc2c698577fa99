/*
 * Responds to seek bar changes; only changes made by the user (flag true) act, and only when a
 * player service is set.
 */
package com.mivoro.surahalbaqara;

import android.widget.SeekBar;

final class Audio102053SeekListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{
    final Audio102053 audio;

    Audio102053SeekListener(Audio102053 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
    {
        if(flag && audio.audioService != null)
        {
            // The time text always follows the bar, but the player seeks only when it is playing
            // this screen's playlist.
            if(audio.isPlayingOurPlaylist())
                audio.audioService.seekTo(i);
            audio.setCurrentTimeText(TimeFormatter.format(i));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }
}
