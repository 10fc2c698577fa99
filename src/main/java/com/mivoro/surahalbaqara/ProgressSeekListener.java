package com.mivoro.surahalbaqara;

import android.widget.SeekBar;

/// <summary>
/// Listener for the SeekBar. When the user drags the seek bar, the listener
/// sends the new position to the audio service and updates the time display.
/// </summary>
final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio102060 audioActivity;

    ProgressSeekListener(Audio102060 audioActivity) {
        this.audioActivity = audioActivity;
    }

    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // setProgress calls from the update runnable arrive with fromUser false and are ignored. A
        // seek is sent only when isPlayingHere() is true, but the label follows the drag whenever
        // a service is bound.
        if (fromUser && audioActivity.audioService != null) {
            //Only seek if this item is currently playing
            if (audioActivity.isPlayingHere())
                audioActivity.audioService.seekTo(progress);
            //Always update the time label
            audioActivity.setTimeCurrent(TimeFormatter.format(progress));
        }
    }//onProgressChanged()

    public final void onStartTrackingTouch(SeekBar bar) {}

    public final void onStopTrackingTouch(SeekBar bar) {}
}
