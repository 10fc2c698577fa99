package com.mivoro.surahalbaqara;

/**
 * Told on the UI thread when HtmlFetchTask ends. A failed fetch first gets onError, with the URI
 * given to the task and a code (-1 and -3 mean the URI gives no status page, so it is not worth
 * fetching again; -2 that it could not be reached), then onLoaded with LoadedTrack.empty().
 */
public interface LoadCallback {
    void onLoaded(LoadedTrack loadedTrack);

    void onError(String uri, int code);
}
