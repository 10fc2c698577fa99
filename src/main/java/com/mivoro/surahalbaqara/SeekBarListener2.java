/*
 * Turns user drags on the seek bar into seeks on the playback service and keeps the time label in
 * step.
 */
package com.mivoro.surahalbaqara;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    final Audio102061 activity;

    SeekBarListener2(Audio102061 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code arrives with fromUser false and is ignored, as is any change
        // while no service is bound.
        if (fromUser && this.activity.audioService != null) {
            // The seek is sent only when this activity's playlist is the one playing, but the
            // label still follows the thumb.
            if (this.activity.isPlayingThisPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
