/*
 * Opens the Audio102061 info dialog from only the item's title and description, first removing
 * dialog 3 and clearing pendingItem and infoTask.
 */
package com.mivoro.surahalbaqara;

final class ShowTrackInfoTaskAlt implements Runnable {
    final Audio102061 activity;
    final AudioItem item;

    ShowTrackInfoTaskAlt(Audio102061 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.infoTask = null;
        activity.trackInfoTitle = item.getTitle();
        // The other fields are reset to empty strings so that values left by a previous track are
        // not shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
