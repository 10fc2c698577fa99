/*
 * Handles the result of loading a track's details for Audio102061. A loaded track goes to
 * showTrackInfo; on error code -1 or -3 the source string is saved in lastHtml.
 */
package com.mivoro.surahalbaqara;

final class MultiTrackErrorListener implements LoadCallback {
    final Audio102061 activity;
    final AudioItem item;

    MultiTrackErrorListener(Audio102061 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedTrack) {
        this.activity.showTrackInfo(this.item, loadedTrack);
    }

    @Override
    public final void onError(String source, int code) {
        switch (code) {
            case -3:
            case -1:
                this.activity.lastHtml = source;
                break;
            // Any other code is ignored, and lastHtml keeps its earlier value.
            default:
                return;
        }
    }
}
