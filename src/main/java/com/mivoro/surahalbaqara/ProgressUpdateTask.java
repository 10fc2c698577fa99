/*
 * Sets the seek bar and current-time text from the service's playback position. While playing, it
 * posts positionUpdater to run again one second later.
 */
package com.mivoro.surahalbaqara;

final class ProgressUpdateTask implements Runnable {
    final Audio102061 activity;

    ProgressUpdateTask(Audio102061 activity) {
        this.activity = activity;
    }

    /**
     * Without a seek bar no update is scheduled.
     */
    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int position = this.activity.audioService.getPosition();
                // A position of -1 shows the fixed text 0:00 instead of a formatted time.
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText("0:00");
                }
                // When playback is not active nothing is posted. With no service, nothing runs at
                // all.
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.positionUpdater, 1000);
                    return;
                }
                return;
            }
            Audio102061 owner = this.activity;
        }
    }
}
