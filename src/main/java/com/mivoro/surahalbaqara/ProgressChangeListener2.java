/*
 * Turns user seek bar moves on Audio102063 into player seeks when its playlist is playing.
 */
package com.mivoro.surahalbaqara;

import android.widget.SeekBar;

final class ProgressChangeListener2 implements SeekBar.OnSeekBarChangeListener
{
    final Audio102063 activity;
    
    ProgressChangeListener2(final Audio102063 activity) {
        this.activity = activity;
    }
    
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Changes made from code have fromUser false and are skipped.
        if (fromUser && this.activity.audioService != null) {
            if (this.activity.isPlayingPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            // The time label is updated whether or not a seek happened.
            this.activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }
    
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }
    
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
