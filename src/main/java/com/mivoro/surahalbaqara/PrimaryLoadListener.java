/*
 * Receives the result of a track load for one captured item. Success forwards the item and the
 * loaded track to activity.showTrackInfo.
 */
package com.mivoro.surahalbaqara;

final class PrimaryLoadListener implements LoadCallback {

    @Override
    public final void onLoaded(LoadedTrack loadedTrack) {
        activity.showTrackInfo(item, loadedTrack);
    }

    @Override
    public final void onError(String s, int statusCode) {
        StringBuilder stringBuilder = new StringBuilder("onError: ");
        stringBuilder = stringBuilder.append(statusCode).append(" for: ");
        String message = stringBuilder.append(s).toString();
        // Only status codes -3 and -1 keep the raw string in lastBadHtml. Every other code is
        // ignored.
        switch (statusCode) {
            case -3:
            case -1:
                activity.lastBadHtml = s;
                break;
            default:
                break;
        }
    }

    PrimaryLoadListener(Audio102050 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    final Audio102050 activity;
    final AudioItem item;
}
