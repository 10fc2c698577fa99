/*
 * Seeks the audio service and updates the time label when the user drags the seek bar. Changes
 * made by code, or made with no service bound, are ignored.
 */
package com.mivoro.surahalbaqara;

import android.widget.SeekBar;

final class ProgressSeekListener2 implements SeekBar.OnSeekBarChangeListener {
    
    ProgressSeekListener2(Audio102065 audio102065) { 
        this.activity = audio102065; 
    }

    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        if(fromUser && activity.audioService != null) {
			// Seeks only when this activity's playlist is the one playing, while the label updates
			// regardless, so a drag on another playlist moves only the text.
			if(activity.isPlayingThisPlaylist())
				activity.audioService.seekTo(progress);
			activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
    
    final Audio102065 activity;
}
