package com.mivoro.surahalbaqara;

/// <summary>
/// Updates the seek bar progress and time display by reading the
/// current playback position from the audio service. The runnable
/// re-posts itself at a 1-second interval as long as playback is active.
/// </summary>
final class AltProgressUpdateRunnable implements Runnable {
    final Audio102060 audioActivity;

    AltProgressUpdateRunnable(Audio102060 audioActivity) {
        this.audioActivity = audioActivity;
    }

    public final void run() {
        //If the service is missing, do nothing.
        if (audioActivity.audioService == null)
            return;

        //If the seekbar is gone, there is nothing to update.
        if (audioActivity.seekBar == null) {
            // Returns without re-posting, so the update loop ends here.
            return;
        }

        var position = audioActivity.audioService.getPosition();
        // -1 means no position; the seek bar still receives -1 while the label shows "0:00".
        if (position != -1) {
            //A valid position is available; show it formatted
            audioActivity.seekBar.setProgress(position);
            audioActivity.setTimeCurrent(TimeFormatter.format(position));
        } else {
            //No position available; show zero time
            audioActivity.seekBar.setProgress(position);
            audioActivity.setTimeCurrent("0:00");
        }
        // Re-posts only while playing; after pause or stop the loop ends until progressUpdater is
        // posted again.
        if (audioActivity.audioService.isPlaying())
            audioActivity.seekBar.postDelayed(audioActivity.progressUpdater, 1000L);
    }
}
