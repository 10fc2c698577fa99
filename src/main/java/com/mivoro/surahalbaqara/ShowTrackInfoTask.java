/*
 * Opens the info dialog for an item using only its title and description, after removing dialog 3
 * and clearing the pending item and task.
 */
package com.mivoro.surahalbaqara;

final class ShowTrackInfoTask implements Runnable {
    final Audio102060 player;
    final AudioItem item;

    ShowTrackInfoTask(Audio102060 activity, AudioItem audioItem) {
        player = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audio102060.clearPendingTrackInfoItem(player);
        Audio102060.clearTrackInfoTask(player);
        player.infoTitle = item.getTitle();
        // Artist, album, year and comment are blanked so that values from an earlier track do not
        // carry over into dialog 2.
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDetails = item.getDescription();
        Audio102060.clearTrackInfoScrollY(player);
        player.infoDialogShown = true;
        player.showDialog(2);
    }
}
