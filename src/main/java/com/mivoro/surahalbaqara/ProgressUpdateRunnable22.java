/*
 * Copies the player position into Audio102063's seek bar and time text. While playing, it posts
 * the activity's seekUpdater again one second later, so updates stop once playback stops.
 */
package com.mivoro.surahalbaqara;

final class ProgressUpdateRunnable22 implements Runnable
{
    final Audio102063 activity;
    
    ProgressUpdateRunnable22(final Audio102063 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            // With no seek bar nothing is reposted.
            if (this.activity.seekBar == null) {
                return;
            }
            final int position = this.activity.audioService.getPosition();
            // A position of -1 still goes to the seek bar, but the text shows 0:00 rather than a
            // formatted -1.
            if (position != -1) {
                this.activity.seekBar.setProgress(position);
                this.activity.setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                this.activity.seekBar.setProgress(position);
                this.activity.setCurrentTimeText("0:00");
            }
            // Nothing is posted when paused or stopped, so another update needs an outside post.
            if (this.activity.audioService.isPlaying()) {
                this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000L);
            }
        }
    }
}
