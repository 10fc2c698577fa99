/*
 * Shows the track-info dialog (id 2) for a loaded track after removing dialog 3.
 */
package com.mivoro.surahalbaqara;

final class PlayTrackRunnable4 implements Runnable {
	final Audio102065 activity;
	final AudioItem item;
	final LoadedTrack loadedTrack;

	PlayTrackRunnable4(final Audio102065 activity, final AudioItem item,
			final LoadedTrack loadedTrack) {
		this.activity = activity;
		this.item = item;
		this.loadedTrack = loadedTrack;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Sets the track data before dialog 2 opens, so the dialog shows this item.
		activity.setTrackInfo(item, loadedTrack);
		// A zero offset makes the dialog's scroll view start at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
