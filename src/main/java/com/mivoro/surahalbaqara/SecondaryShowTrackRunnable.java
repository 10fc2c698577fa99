package com.mivoro.surahalbaqara;

/**
 * Applies the loaded metadata and swaps dialog 3 for dialog 2. The title is then set from the
 * item's file name, not its title.
 */
final class SecondaryShowTrackRunnable implements Runnable {

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio102051.applyTrackMetadata(activity, item, result);
        Audio102051.prepareTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Audio102051.setTrackTitle(activity, item.getUri());
    }

    SecondaryShowTrackRunnable(Audio102051 activity, AudioItem audioItem, LoadedTrack loadedTrack) {
        this.activity = activity;
        item = audioItem;
        result = loadedTrack;
    }

    final Audio102051 activity;
    final AudioItem item;
    final LoadedTrack result;
}
