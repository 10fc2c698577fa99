/*
 * Keeps the seek bar and time label of Audio102057 in step with the audio service's position, one
 * run per tick on the bar's message queue.
 */
package com.mivoro.surahalbaqara;

/**
 * Moves the seek bar and the current time of Audio102057 once a second while playing.
 */
final class SeekUpdateRunnable implements Runnable {
    final Audio102057 activity;

    SeekUpdateRunnable(Audio102057 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int position = this.activity.audioService.getPosition();
                // A position of -1 goes to the bar as is, while the label reads 0:00.
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime("0:00");
                }
                // The next tick is the screen's seekUpdater, posted only while playing, so a pause
                // or stop ends the cycle until something posts it again.
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000);
                }
            }
        }
    }
}
