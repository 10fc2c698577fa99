/*
 * Seeks Audio102050's player when the user drags its seek bar and shows the time dragged to,
 * ignoring progress that code sets.
 */
package com.mivoro.surahalbaqara;

import android.widget.SeekBar;

final class PrimarySeekBarListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The player seeks only while the screen's playlist is playing, but the time label follows
        // the thumb either way, e.g. 65000 reads 1:05.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingPlaylist())
            activity.audioService.seekTo(progress);
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {}

    PrimarySeekBarListener(Audio102050 activity) {
        this.activity = activity;
    }

    final Audio102050 activity;
}
