package com.mivoro.surahalbaqara;

/// <summary>
/// Callback for a detailed metadata lookup. When the result arrives, it
/// closes the loading dialog, fills in the track info fields and shows
/// the track info dialog.
/// </summary>
final class InfoDialogCallback implements TrackInfoListener {
    final Audio102059 audioActivity;
    final AudioItem item;

    InfoDialogCallback(Audio102059 audioActivity, AudioItem item) {
        this.audioActivity = audioActivity;
        this.item = item;
    }

    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is the loading dialog; it is removed before dialog 2, the track info dialog, is
        // shown.
        audioActivity.removeDialog(3);
        Audio102059.clearPendingTrackInfoItem(audioActivity);

        audioActivity.trackInfoTitle = item.getTitle();
        // A null result still shows the dialog, with artist, album and year blank.
        if (info != null) {
            audioActivity.trackInfoArtist = info.getArtist();
            audioActivity.trackInfoAlbum = info.getAlbum();
            audioActivity.trackInfoYear = info.getYear();
        } else {
            audioActivity.trackInfoArtist = "";
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoYear = "";
        }
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = item.getDescription();
        Audio102059.clearTrackInfoScrollY(audioActivity);
        // Set before the dialog opens; DialogClickListener and DialogDismissListener clear it
        // again.
        audioActivity.showingTrackInfo = true;
        Audio102059.clearTrackInfoTask(audioActivity);

        audioActivity.showDialog(2);
    }
}
