/*
 * Copies the audio service's playback position into the seek bar and the time label. It posts
 * activity.seekUpdater again after 1000 ms only while the service is playing, so the updates stop
 * with playback.
 */
package com.mivoro.surahalbaqara;

final class AltProgressUpdateRunnable2 implements Runnable {

	AltProgressUpdateRunnable2(final Audio102066 activity) {
		this.activity = activity;
	}

	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				final int progress = activity.audioService.getPosition();
				// A position of -1 is still passed to the seek bar, but the label shows 0:00
				// rather than a formatted -1.
				if (progress != -1) {
					activity.seekBar.setProgress(progress);
					activity.setCurrentTimeText(TimeFormatter
							.format(progress));
				} else {
					activity.seekBar.setProgress(progress);
					activity.setCurrentTimeText("0:00");
				}
				if (activity.audioService.isPlaying())
					activity.seekBar.postDelayed(activity.seekUpdater, 1000L);
			}
		}
	}

	final Audio102066 activity;
}
