/*
 * Refreshes the seek bar and time label from the audio service's position. While the service is
 * playing, it posts progressUpdater again after 1000 ms through the seek bar. Once playback stops,
 * or there is no service or seek bar, the loop ends until it is posted again.
 */
package com.mivoro.surahalbaqara;

final class ProgressUpdateRunnable implements Runnable {
    final Audio102058 activity;

    ProgressUpdateRunnable(Audio102058 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int position = this.activity.audioService.getPosition();
                // A position of -1 shows "0:00" in the label, while the seek bar still receives
                // the raw -1.
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime("0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000);
                    return;
                }
                return;
            }
        }
    }
}
