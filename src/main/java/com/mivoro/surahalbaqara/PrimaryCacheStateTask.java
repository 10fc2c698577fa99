/*
 * Runs off the UI thread to reconcile each playlist item's cache record with the network state and
 * with the audio service's current item. If any record changed, it refreshes the list adapter on
 * the UI thread.
 */
package com.mivoro.surahalbaqara;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * The activity field is assigned outside this class and must be set before execute(), because
 * doInBackground dereferences it at once.
 */
final class PrimaryCacheStateTask extends AsyncTask {
    
    // Brings each playlist item's cache status in line with the player; returns whether anything changed.
    @Override
    protected final Object doInBackground(Object... params) {
        // The service is read into a local once, so the whole pass works against a single instance
        // even if the connection later nulls the field.
        AudioCacheService cacheService = activity.audioCacheService;
        boolean changed = false;
        if (activity.playlist != null && cacheService != null) {
            // Connectivity is sampled once per pass and applied to every item.
            boolean streamOk = ConnectionState.isConnected();
            boolean downloadOk = ConnectionState.canDownload();
            if (activity.audioService != null) {
                boolean servicePlaylistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentServiceItem = servicePlaylistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                boolean sameCurrentItem = false;
                // Cancellation is checked between items, so a cancelled pass stops early and
                // returns whatever changes were made so far.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String key = audioItem.getUri();
                        sameCurrentItem = audioItem.isSameAs(currentServiceItem);
                        if (cacheService.hasItem(key)) {
                            CacheItem cacheItem = cacheService.getItem(key);
                            // The downloaded flag is cleared unless the device is connected and
                            // the activity reports the key as cached. For example, with no
                            // connection, every downloaded item is reset.
                            if (cacheItem.isDownloaded() && !(streamOk && activity.isCached(key))) {
                                cacheService.setDownloaded(key, false);
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // A QUEUED item starts downloading only when downloads are allowed,
                            // and never for non-downloadable items or live streams. Starting a
                            // download does not set changed.
                            if (downloadOk && cacheState == CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
                                    cacheService.downloadAudio(audioItem.getUri(), false, false);
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!servicePlaylistMatches || !sameCurrentItem)) {
                                cacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs even when the cache has no record for the key. Each pass
                        // writes PLAYING or STREAMING for a playing item and PAUSED for a paused
                        // one, so a playing item refreshes the list on every run. Other player
                        // states leave the status unchanged.
                        if (servicePlaylistMatches && sameCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    cacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                cacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service, only the downloaded-flag check runs.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String key = audioItem.getUri();
                        if (cacheService.hasItem(key)) {
                            CacheItem cacheItem = cacheService.getItem(key);
                            if (cacheItem.isDownloaded() && !(streamOk && activity.isCached(key))) {
                                cacheService.setDownloaded(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean changed = (Boolean) obj;
        // The adapter is refreshed only for a pass that changed something and was not cancelled.
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    Audio102050 activity;
}
