package com.mivoro.surahalbaqara;

/// <summary>
/// Runnable that shows the track info dialog with only the item's title
/// and path; all other track info fields are cleared.
/// </summary>
final class ShowTrackInfoRunnable implements Runnable {
    final Audio102059 audioActivity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio102059 audioActivity, AudioItem item) {
        this.audioActivity = audioActivity;
        this.item = item;
    }

    /**
     * Same dialog as InfoDialogCallback, without metadata: load state is reset first and only
     * title and path are filled.
     */
    public final void run() {
        audioActivity.removeDialog(3);
        Audio102059.clearPendingTrackInfoItem(audioActivity);
        Audio102059.clearTrackInfoTask(audioActivity);
        audioActivity.trackInfoTitle = item.getTitle();
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = item.getDescription();
        Audio102059.clearTrackInfoScrollY(audioActivity);
        audioActivity.showingTrackInfo = true;

        audioActivity.showDialog(2);
    }
}
