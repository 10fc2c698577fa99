package com.mivoro.surahalbaqara;

/// <summary>
/// Callback for a single audio item's metadata load. When the load
/// succeeds, it shows the track info. On error codes -3 and -1 it
/// remembers the failed source.
/// </summary>
final class ItemLoadCallback implements LoadCallback {
    final Audio102059 audioActivity;
    final AudioItem item;

    ItemLoadCallback(Audio102059 audioActivity, AudioItem item) {
        this.audioActivity = audioActivity;
        this.item = item;
    }

    public final void onLoaded(LoadedTrack info) {
        Audio102059.showTrackInfo(audioActivity, item, info);
    }

    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 store the failing html; other codes leave lastBadHtml at its
        // previous value.
        switch (errorCode) {
            case -3:
            case -1:
                audioActivity.lastBadHtml = html;
                break;
        }
    }
}
