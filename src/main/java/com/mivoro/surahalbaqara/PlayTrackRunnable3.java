package com.mivoro.surahalbaqara;

/// <summary>
/// Runnable that removes the loading progress dialog, fills in and shows
/// the track info dialog for the item, and then passes the item's key to
/// setTrackTitle.
/// </summary>
final class PlayTrackRunnable3 implements Runnable {
    final Audio102060 audioActivity;
    final AudioItem item;
    final LoadedTrack info;

    PlayTrackRunnable3(Audio102060 audioActivity, AudioItem item, LoadedTrack info) {
        this.audioActivity = audioActivity;
        this.item = item;
        this.info = info;
    }

    public final void run() {
        // Dialog 3 is removed before dialog 2 opens, and the flag is set before showDialog.
        audioActivity.removeDialog(3);
        Audio102060.setTrackInfo(audioActivity, item, info);
        Audio102060.clearTrackInfoScrollY(audioActivity);
        audioActivity.infoDialogShown = true;
        audioActivity.showDialog(2);
        // setTrackTitle receives the item's key, not its title.
        Audio102060.hasNewBadHtml(audioActivity, item.getUri());
    }
}
