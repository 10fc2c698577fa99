/*
 * Receives fetched track details for an item, fills the activity's track-info fields, removes
 * dialog 3 and opens dialog 2. Title and description always come from the item. Artist, album and
 * year come from the info, or are blank when it is null.
 */
package com.mivoro.surahalbaqara;

final class TrackInfoCallback5 implements TrackInfoListener {
	TrackInfoCallback5(Audio102065 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.trackInfoTitle = item.getTitle();
		// A null info still opens the dialog, with those three fields empty instead of failing.
		if (info != null) {
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Blank in both branches, since this callback has no shoutcast data.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		// Resetting the offset makes the dialog start scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// The task is cleared after every field is set; dialog 2 is shown last.
		activity.currentTask = null;
		activity.showDialog(2);
	}

	final Audio102065 activity;
	final AudioItem item;
}
