package com.mivoro.surahalbaqara;

final class TrackInfoCallback2 implements TrackInfoListener {
    final Audio102058 activity;
    final AudioItem item;

    TrackInfoCallback2(Audio102058 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio102058.resetTrackInfoState(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null info blanks artist, album and year instead of keeping the previous values.
        if (info != null) {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoSource = this.item.getDescription();
        Audio102058.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio102058.clearTrackTask(this.activity);
        this.activity.showDialog(2);
    }
}
