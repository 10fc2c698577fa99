package com.mivoro.surahalbaqara;

final class PlayTrackTask implements Runnable {
    final Audio102061 activity;
    final AudioItem item;
    final LoadedTrack resolved;

    /**
     * Carries the item and its resolved load result to the UI thread.
     */
    PlayTrackTask(Audio102061 activity, AudioItem audioItem, LoadedTrack loadedTrack) {
        this.activity = activity;
        this.item = audioItem;
        this.resolved = loadedTrack;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The resolved track is applied before the info dialog is shown. The url-based call runs
        // last.
        Audio102061.access$3200(activity, this.item, this.resolved);
        Audio102061.access$4600(activity);
        activity.infoDialogShown = true;
        activity.showDialog(2);
        Audio102061.access$4100(activity, this.item.getUri());
    }
}
