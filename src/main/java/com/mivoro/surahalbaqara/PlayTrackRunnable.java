package com.mivoro.surahalbaqara;

final class PlayTrackRunnable implements Runnable {
    final Audio102057 activity;
    final AudioItem item;

    PlayTrackRunnable(Audio102057 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio102057.resetTrackInfoState(this.activity);
        Audio102057.clearTrackTask(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoSource = this.item.getDescription();
        // Views are refreshed after all fields are set and before the dialog opens.
        Audio102057.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
