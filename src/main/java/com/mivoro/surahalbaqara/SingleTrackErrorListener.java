/*
 * Handles the outcome of loading a track's details for Audio102060. Success is passed to the
 * static showTrackInfo; error code -1 or -3 stores the source string in failedSource.
 */
package com.mivoro.surahalbaqara;

final class SingleTrackErrorListener implements LoadCallback {
    final Audio102060 player;
    final AudioItem item;

    SingleTrackErrorListener(Audio102060 activity, AudioItem audioItem) {
        this.player = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedTrack) {
        Audio102060.showTrackInfo(this.player, this.item, loadedTrack);
    }

    @Override
    public final void onError(String source, int code) {
        switch (code) {
            case -3:
            case -1:
                this.player.failedSource = source;
                break;
            // Other codes return without changing anything, so failedSource keeps its last value.
            default:
                return;
        }
    }
}
