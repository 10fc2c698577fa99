package com.mivoro.surahalbaqara;

final class PlayTrackWithInfoRunnable implements Runnable {
    final Audio102058 activity;
    final AudioItem item;
    final LoadedTrack info;

    PlayTrackWithInfoRunnable(Audio102058 audio, AudioItem item, LoadedTrack trackInfo) {
        this.activity = audio;
        this.item = item;
        this.info = trackInfo;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio102058.applyTrackInfo(this.activity, this.item, this.info);
        Audio102058.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Audio102058.downloadTrack(this.activity, this.item.getUri());
    }
}
