/*
 * Opens the track-info dialog using only the item's own title and description. It removes dialog
 * 3, clears the pending item and task, blanks artist, album, year and shoutcast, and opens dialog
 * 2.
 */
package com.mivoro.surahalbaqara;

final class ShowTrackInfoRunnable2 implements Runnable {
	ShowTrackInfoRunnable2(Audio102065 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public final void run() {
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.currentTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		// Zero here makes a later scroll-to-position runnable put the dialog at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio102065 activity;
	final AudioItem item;
}
