/*
 * Turns the user's seek-bar drags into seeks and time-label updates. Programmatic progress
 * changes, and drags while no audio service is bound, are ignored.
 */
package com.mivoro.surahalbaqara;

import android.widget.SeekBar;

final class AltProgressSeekListener implements SeekBar.OnSeekBarChangeListener {

	AltProgressSeekListener(Audio102066 activity2) {
		activity = activity2;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && activity.audioService != null) {
			// The label follows the drag even when this activity's playlist isn't playing, but the
			// service only seeks when it is.
			if (activity.isPlayingPlaylist())
				activity.audioService.seekTo(progress);
			activity.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {
	}

	final Audio102066 activity;
}
