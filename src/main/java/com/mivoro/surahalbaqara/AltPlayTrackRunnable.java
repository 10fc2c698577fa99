/*
 * Shows the track-info dialog (id 2) for a loaded track, in place of dialog 3.
 */
package com.mivoro.surahalbaqara;

final class AltPlayTrackRunnable implements Runnable {
	AltPlayTrackRunnable(final Audio102066 activity, final AudioItem item,
			final LoadedTrack loadedTrack) {
		this.activity = activity;
		this.item = item;
		this.loadedTrack = loadedTrack;
	}

	public final void run() {
		activity.removeDialog(3);
		// The item and track are copied into the activity before dialog 2 opens, so the dialog
		// sees the new values.
		activity.updateTrackInfo(item, loadedTrack);
		// Resets the saved scroll offset so the dialog opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio102066 activity;
	final AudioItem item;
	final LoadedTrack loadedTrack;
}
