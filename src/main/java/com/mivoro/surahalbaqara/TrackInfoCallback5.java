package com.mivoro.surahalbaqara;

final class TrackInfoCallback5 implements TrackInfoListener {
	TrackInfoCallback5(Audio102065 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		Audio102065.resetTrackInfo(activity);
		activity.trackInfoTitle = item.getTitle();
		// A null info blanks artist, album and year rather than keeping the previous track's
		// values.
		if (info != null) {
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDetail = item.getDescription();
		Audio102065.prepareTrackInfoDialog(activity);
		activity.showingTrackInfo = true;
		// Views update after every field is set; dialog 2 is shown last.
		Audio102065.updateTrackInfoViews(activity);
		activity.showDialog(2);
	}

	final Audio102065 activity;
	final AudioItem item;
}
