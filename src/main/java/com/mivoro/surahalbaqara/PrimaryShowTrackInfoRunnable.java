/*
 * Shows the track-info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast left blank.
 */
package com.mivoro.surahalbaqara;

final class PrimaryShowTrackInfoRunnable implements Runnable {

    @Override
    public final void run() {
        // Dialog 3 is removed and the loader state is cleared before dialog 2 opens.
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoLoader = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Resetting to 0 opens the dialog at the top rather than at a previously saved scroll
        // offset.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    PrimaryShowTrackInfoRunnable(Audio102050 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    final Audio102050 activity;
    final AudioItem item;
}
