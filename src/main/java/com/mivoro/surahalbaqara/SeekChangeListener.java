/*
 * Reacts only to user drags while an audio service is bound; progress set by code is passed over.
 */
package com.mivoro.surahalbaqara;

import android.widget.SeekBar;

/**
 * Seeks the player when the user drags the seek bar of Audio102057.
 */
final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Audio102057 activity;

    SeekChangeListener(Audio102057 audio) {
        this.activity = audio;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.activity.audioService != null) {
            // The player seeks only while this screen's playlist is the one playing; the label
            // updates regardless, e.g. 3725000 ms reads 1:02:05.
            if (this.activity.isPlayingPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
