package com.mivoro.surahalbaqara;

final class PlayTrackRunnable2 implements Runnable {
    final Audio102058 activity;
    final AudioItem item;

    PlayTrackRunnable2(Audio102058 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio102058.resetTrackInfoState(this.activity);
        Audio102058.clearTrackTask(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoSource = this.item.getDescription();
        // Views are refreshed after all fields are set and before the dialog opens.
        Audio102058.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
