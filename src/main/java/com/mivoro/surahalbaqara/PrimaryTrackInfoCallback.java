/*
 * Handles the result of a track-info lookup for one captured item. It replaces dialog 3 with
 * dialog 2, filled from the item and from any metadata returned.
 */
package com.mivoro.surahalbaqara;

final class PrimaryTrackInfoCallback implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();
        // A null result means no metadata, so artist, album and year are blanked rather than
        // keeping values from a previous track. The shoutcast field is always blanked.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoLoader = null;
        activity.showDialog(2);
    }

    PrimaryTrackInfoCallback(Audio102050 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    final Audio102050 activity;
    final AudioItem item;
}
