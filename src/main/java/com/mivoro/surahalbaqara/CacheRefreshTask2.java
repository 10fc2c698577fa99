/*
 * Reconciles the cache entries of the activity's playlist with what is on disk and what the player
 * is doing, on a background thread. doInBackground walks every track. It clears downloaded flags,
 * stops stale playing or streaming markers, queues pending downloads and marks the service's
 * current item as playing, streaming or paused. It reads the activity's playlist, cacheService and
 * audioService fields. onPostExecute runs on the UI thread and refreshes the list adapter only
 * when at least one change was counted.
 */
package com.mivoro.surahalbaqara;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask<Void, Integer, Boolean> {
    Audio102060 activity;

    @Override
    protected final Boolean doInBackground(Void... params) {
        AudioCacheService cacheService = this.activity.cacheService;
        Boolean result;
        // With no playlist or no cache service there is nothing to reconcile, so the result is
        // false and the list is not refreshed.
        if (this.activity.playlist == null || cacheService == null) {
            if (this.activity.playlist != null) {
                AudioCacheService service = cacheService;
            }
            result = new Boolean(false);
        } else {
            boolean available = ConnectionState.isConnected();
            boolean online = ConnectionState.canDownload();
            if (this.activity.audioService != null) {
                // The current item comes from the service only when the service holds a matching
                // playlist; otherwise each track is compared against AudioItem.empty().
                boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                int changes = 0;
                // isCancelled is checked before each track, so a cancel stops the walk between
                // tracks.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = this.activity.playlist.getItem(i);
                    if (track != null) {
                        String url = track.getUri();
                        boolean isCurrent = track.isSameAs(currentItem);
                        if (cacheService.hasItem(url)) {
                            CacheItem cacheItem = cacheService.getItem(url);
                            // A downloaded flag is cleared when there is no connection or when
                            // isTrackCached no longer finds the file. For example, being offline
                            // clears it even if the file is still present.
                            if (cacheItem.isDownloaded() && (!available || !Audio102060.isTrackCached(this.activity, url))) {
                                cacheService.setDownloaded(url, false);
                                changes++;
                            }
                            CacheState status = cacheItem.getState();
                            // A QUEUED entry goes to the download branch only when downloading is
                            // allowed, and even then only if the track is downloadable and not a
                            // live stream. Any other status lands here, where only PLAYING or
                            // STREAMING markers on tracks other than the service's current one are
                            // set to STOPPED.
                            if (!online || status != CacheState.QUEUED) {
                                if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrent) {
                                        cacheService.setStatus(url, CacheState.STOPPED);
                                        changes++;
                                    }
                                }
                            } else if (track.isDownloadable() && !track.getTrackType().isLiveStream()) {
                                cacheService.downloadAudio(track.getUri(), false, false);
                            }
                        }
                        // This runs even when the cache had no entry for the URL. A current track
                        // that is neither playing nor paused gets no status write.
                        if (isCurrentPlaylist && isCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    cacheService.setStatus(url, CacheState.STREAMING);
                                    changes++;
                                } else {
                                    cacheService.setStatus(url, CacheState.PLAYING);
                                    changes++;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                cacheService.setStatus(url, CacheState.PAUSED);
                                changes++;
                            }
                        }
                    }
                }
                result = new Boolean(changes > 0);
            } else {
                // With no audio service, only the downloaded flags are checked, using the same
                // rule of connection plus isTrackCached.
                int changes = 0;
                int count = this.activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = this.activity.playlist.getItem(i);
                    if (track != null) {
                        String url = track.getUri();
                        if (cacheService.hasItem(url) && cacheService.getItem(url).isDownloaded()) {
                            if (!(available && Audio102060.isTrackCached(this.activity, url))) {
                                cacheService.setDownloaded(url, false);
                                changes++;
                            }
                        }
                    }
                }
                result = new Boolean(changes > 0);
            }
        }
        return result;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean changed) {
        // The adapter is refreshed only for a positive change count, and a null adapter is
        // skipped.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
