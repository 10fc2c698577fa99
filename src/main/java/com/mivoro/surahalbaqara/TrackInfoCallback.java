package com.mivoro.surahalbaqara;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio102057 activity;
    final AudioItem item;

    TrackInfoCallback(Audio102057 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio102057.resetTrackInfoState(this.activity);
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
        Audio102057.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio102057.clearTrackTask(this.activity);
        this.activity.showDialog(2);
    }
}
