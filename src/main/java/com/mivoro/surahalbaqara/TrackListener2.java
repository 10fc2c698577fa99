/*
 * Passes a loaded track for the item to Audio102058's postTrackInfo. On a load error of type -3 or
 * -1, it keeps the failing url in lastBad7Html; other error types change nothing.
 */
package com.mivoro.surahalbaqara;

final class TrackListener2 implements LoadCallback {
    final Audio102058 activity;
    final AudioItem item;

    TrackListener2(Audio102058 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadedTrack result) {
        this.activity.postTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int errorType) {
        String msg = "onError: " + errorType + " for: " + url;
        switch (errorType) {
            case -3:
            case -1:
                this.activity.lastBad7Html = url;
                return;
            default:
                return;
        }
    }
}
