/*
 * Updates Audio102050's seek bar and time label from the audio service's position.
 */
package com.mivoro.surahalbaqara;

final class PrimaryProgressRunnable implements Runnable {

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                // A position of -1 is still written to the seek bar, but the label shows "0:00".
                if (position != -1) {
                	activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                } else {
                	activity.seekBar.setProgress(position);
                	activity.setCurrentTime("0:00");
                }
                // The update is reposted one second later only while the service plays, so pausing
                // or stopping ends the loop until something posts it again.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
                }
            }
        }
    }

    PrimaryProgressRunnable(Audio102050 activity) {
        this.activity = activity;
    }

    final Audio102050 activity;
}
