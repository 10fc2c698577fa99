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
        Audio102061.access$5000(activity);
        Audio102061.access$5300(activity);
        // Same as the tag callback, but without tag data. Only title and details come from the
        // item.
        activity.infoTitle = item.getTitle();
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDetails = item.getDescription();
        Audio102061.access$4600(activity);
        activity.infoDialogShown = true;
        activity.showDialog(2);
    }
}
