package com.mivoro.surahalbaqara;

/**
 * Shows dialog 2 with only title and description from the item; artist, album, year and shoutcast
 * fields are blanked.
 */
final class PostErrorRunnable implements Runnable {
	PostErrorRunnable(Audio102066 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public final void run() {
		activity.removeDialog(3);
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio102066 activity;
	final AudioItem item;
}
