/*
 * Fills the Audio102060 info fields when track details arrive, and shows dialog 2 in place of
 * dialog 3. The title and description come from the item in every case.
 */
package com.mivoro.surahalbaqara;

final class TrackInfoCallback3 implements TrackInfoListener {
    final Audio102060 player;
    final AudioItem item;

    TrackInfoCallback3(Audio102060 activity, AudioItem audioItem) {
        player = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        Audio102060.clearPendingTrackInfoItem(player);
        player.infoTitle = item.getTitle();
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            player.infoArtist = trackInfo.getArtist();
            player.infoAlbum = trackInfo.getAlbum();
            player.infoYear = trackInfo.getYear();
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        // The comment is blanked on both paths.
        player.infoComment = "";
        player.infoDetails = item.getDescription();
        Audio102060.clearTrackInfoScrollY(player);
        player.infoDialogShown = true;
        // The task reference is cleared only after every field is set, just before the dialog
        // opens.
        Audio102060.clearTrackInfoTask(player);
        player.showDialog(2);
    }
}
