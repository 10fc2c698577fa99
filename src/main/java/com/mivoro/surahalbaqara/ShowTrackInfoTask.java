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
        Audio102060.access$5000(player);
        Audio102060.access$5300(player);
        // Same as the tag callback, but without tag data. Only title and details come from the
        // item.
        player.infoTitle = item.getTitle();
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDetails = item.getDescription();
        Audio102060.access$4600(player);
        player.infoDialogShown = true;
        player.showDialog(2);
    }
}
