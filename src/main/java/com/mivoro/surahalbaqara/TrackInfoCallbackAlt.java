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
        // Dialog 3 is removed before any fields change, so it never overlaps dialog 2.
        activity.removeDialog(3);
        Audio102061.access$5000(activity);
        activity.infoTitle = item.getTitle();
        // A null trackInfo leaves artist, album and year blank rather than null.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.getArtist();
            activity.infoAlbum = trackInfo.getAlbum();
            activity.infoYear = trackInfo.getYear();
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The comment is always cleared, even when tag data is present.
        activity.infoComment = "";
        activity.infoDetails = item.getDescription();
        Audio102061.access$4600(activity);
        // The flag is set before showDialog, so it already reads true while dialog 2 is built.
        activity.infoDialogShown = true;
        Audio102061.access$5300(activity);
        activity.showDialog(2);
    }
}
