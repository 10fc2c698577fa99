/*
 * Runs the same cache reconciliation for Audio102058, reading its cacheService field, on a
 * background thread, then refreshes its list adapter on the UI thread when anything changed. For
 * each playlist item, doInBackground drops downloaded flags that no longer hold and queues
 * downloads for QUEUED items when downloading is allowed. It then aligns PLAYING, STREAMING,
 * PAUSED and STOPPED with the audio service's current item. The Boolean result carries the changed
 * flag to onPostExecute, and activity must be assigned before execute because it is dereferenced
 * at once.
 */
package com.mivoro.surahalbaqara;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask2 extends AsyncTask {
    /**
     * Accessed from the worker thread, so the activity's playlist, services and isCached run off
     * the UI thread.
     */
    Audio102058 activity;

    protected final Object doInBackground(Object[] params) {
        AudioCacheService cacheService = this.activity.cacheService;
        boolean listChanged;
        // A missing playlist or cache service means nothing to reconcile; false is returned and
        // the adapter is not refreshed.
        if (this.activity.playlist == null || cacheService == null) {
            if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = cacheService;
            }
            listChanged = false;
        } else {
            // Both connection flags are sampled once, so one pass uses a single consistent view of
            // connectivity.
            boolean isOnline = ConnectionState.isConnected();
            boolean autoDownload = ConnectionState.canDownload();
            // With no audio service bound, the else branch only re-checks downloaded flags.
            if (this.activity.audioService != null) {
                Playlist servicePlaylist = this.activity.audioService.getPlaylist();
                boolean samePlaylist = false;
                if (this.activity.playlist.matches(servicePlaylist)) {
                    samePlaylist = true;
                }
                // If the service plays a different playlist, the samePlaylist tests below stop
                // every active record and mark none as current.
                AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                listChanged = false;
                // The loop checks for cancellation on each item and exits early; any partial
                // listChanged is then ignored in onPostExecute.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String id = audioItem.getUri();
                        boolean isCurrent = audioItem.isSameAs(current);
                        if (cacheService.hasItem(id)) {
                            CacheItem cache = cacheService.getItem(id);
                            // Downloaded stays true only when online and the activity reports the
                            // file cached; for example, online with isCached false still clears
                            // the flag.
                            if (cache.isDownloaded() && !(isOnline && this.activity.isCached(id))) {
                                cacheService.setDownloaded(id, false);
                                listChanged = true;
                            }
                            CacheState cacheState = cache.getState();
                            // Downloads start for QUEUED records only when downloads are allowed
                            // and the item is downloadable and not a live stream; this alone does
                            // not mark the list changed.
                            if (autoDownload && cacheState == CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                                    cacheService.downloadAudio(audioItem.getUri(), false, false);
                                }
                            } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                // Playing or streaming records that are not the service's current
                                // item are reset to STOPPED.
                                if (!samePlaylist || !isCurrent) {
                                    cacheService.setStatus(id, CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }
                        // The service's live state wins for the current item: STREAMING or PLAYING
                        // while playing, PAUSED when paused, no change otherwise; each update
                        // marks the list changed.
                        if (samePlaylist && isCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    cacheService.setStatus(id, CacheState.STREAMING);
                                } else {
                                    cacheService.setStatus(id, CacheState.PLAYING);
                                }
                                listChanged = true;
                            } else if (this.activity.audioService.isPaused()) {
                                cacheService.setStatus(id, CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Applies the same downloaded-flag rule in the form !isOnline || !isCached; play
                // states are untouched because no service is bound to compare with.
                int count = this.activity.playlist.size();
                listChanged = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String id = audioItem.getUri();
                        if (cacheService.hasItem(id) && cacheService.getItem(id).isDownloaded()) {
                            if (!isOnline || !this.activity.isCached(id)) {
                                cacheService.setDownloaded(id, false);
                                listChanged = true;
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(listChanged);
    }

    protected final void onPostExecute(Object result) {
        Boolean listChanged = (Boolean) result;
        // Skips the refresh when cancelled or unchanged; otherwise notifyDataSetChanged makes the
        // list redraw with the new records.
        if (!isCancelled() && listChanged.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    protected final void onCancelled() {
    }
}
