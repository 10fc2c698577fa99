/*
 * Fills the Audio102061 track info fields when details arrive, then replaces dialog 3 with dialog
 * 2. The title and description always come from the item, whatever the result.
 */
package com.mivoro.surahalbaqara;

final class TrackInfoCallbackAlt implements TrackInfoListener {
    final Audio102061 activity;
    final AudioItem item;

    TrackInfoCallbackAlt(Audio102061 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();
        // With a null TrackInfo, artist, album and year become empty strings, so the dialog never
        // receives null for them.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is blanked on both paths.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // infoTask is cleared after all fields and flags are set, just before showDialog.
        activity.infoTask = null;
        activity.showDialog(2);
    }
}
