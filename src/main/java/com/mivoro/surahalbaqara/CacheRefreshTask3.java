/*
 * Checks the activity's playlist against the cache service and player in the background, then asks
 * the list to redraw on the UI thread when something changed. One pass over the items resets
 * downloaded flags that are stale or unreachable offline. The same pass starts queued downloads
 * where allowed, gives the current track its playing, streaming or paused status, and stops other
 * entries still marked as playing. doInBackground returns a Boolean change flag. onPostExecute
 * reads that flag to notify the adapter.
 */
package com.mivoro.surahalbaqara;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask3 extends AsyncTask
{
    /**
     * Has to be assigned before execute, as nothing else sets it; all playlist, service and
     * isNewHtml access in doInBackground goes through it.
     */
    Audio102061 activity;
    
    protected final Object doInBackground(final Object[] params) {
        AudioCacheService cacheService = this.activity.audioCacheService;
        boolean changed;
        // Once any step sets the change flag it stays true for the rest of the pass, since each
        // step starts from the previous value and can only raise it.
        final boolean initial = changed = false;
        if (this.activity.playlist != null) {
            changed = initial;
            if (cacheService != null) {
                // Connectivity and download permission are sampled once per pass, so all items are
                // judged against the same values.
                final boolean connected = ConnectionState.isConnected();
                final boolean downloadAllowed = ConnectionState.canDownload();
                if (this.activity.audioService != null) {
                    // If the player holds a different playlist, no entry is handled as the current
                    // track, since that step also needs samePlaylist.
                    final boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = this.activity.playlist.size();
                    int index = 0;
                    boolean loopChanged = initial;
                    // Cancellation is checked before each item, so the walk stops early and keeps
                    // updates already made.
                    while (index < count && !this.isCancelled()) {
                        final AudioItem item = this.activity.playlist.getItem(index);
                        boolean itemChanged = loopChanged;
                        if (item != null) {
                            final String url = item.getUri();
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.hasItem(url)) {
                                final CacheItem cacheItem = cacheService.getItem(url);
                                boolean cacheChanged = loopChanged;
                                if (cacheItem.isDownloaded()) {
                                    boolean resetChanged = false;
                                    // Online, isNewHtml decides whether a downloaded entry keeps
                                    // its flag; offline, each downloaded entry is marked not
                                    // downloaded and counts as a change.
                                    keepCached: {
                                        if (connected) {
                                            resetChanged = loopChanged;
                                            if (this.activity.isNewHtml(url)) {
                                                break keepCached;
                                            }
                                        }
                                        cacheService.setDownloaded(url, false);
                                        resetChanged = true;
                                    }
                                    cacheChanged = resetChanged;
                                }
                                final CacheState state = cacheItem.getState();
                                // A QUEUED entry is downloaded only when downloads are allowed and
                                // the item is downloadable and not a live stream; this alone never
                                // raises the change flag.
                                if (downloadAllowed && state == CacheState.QUEUED) {
                                    itemChanged = cacheChanged;
                                    if (item.isDownloadable()) {
                                        itemChanged = cacheChanged;
                                        if (!item.getTrackType().isLiveStream()) {
                                            cacheService.downloadAudio(item.getUri(), false, false);
                                            itemChanged = cacheChanged;
                                        }
                                    }
                                }
                                else {
                                    itemChanged = cacheChanged;
                                    // Example: the player is on this playlist but on another
                                    // track, so !isCurrent is true and this entry's PLAYING or
                                    // STREAMING status becomes STOPPED.
                                    if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                        cacheService.setStatus(url, CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }
                            loopChanged = itemChanged;
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // when paused; in any other player state it is left as is, and this
                            // happens even if the cache lacked the url.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheState.STREAMING);
                                        loopChanged = true;
                                    }
                                    else {
                                        cacheService.setStatus(url, CacheState.PLAYING);
                                        loopChanged = true;
                                    }
                                }
                                else {
                                    loopChanged = itemChanged;
                                    if (this.activity.audioService.isPaused()) {
                                        cacheService.setStatus(url, CacheState.PAUSED);
                                        loopChanged = true;
                                    }
                                }
                            }
                        }
                        ++index;
                    }
                    changed = loopChanged;
                }
                else {
                    // With no player service the pass only resets downloaded flags; no downloads
                    // start and no status is set.
                    final int count = this.activity.playlist.size();
                    int index = 0;
                    boolean loopChanged = initial;
                    while (index < count && !this.isCancelled()) {
                        final AudioItem item = this.activity.playlist.getItem(index);
                        boolean itemChanged = loopChanged;
                        if (item != null) {
                            final String url = item.getUri();
                            boolean cacheChanged = loopChanged;
                            if (cacheService.hasItem(url)) {
                                cacheChanged = loopChanged;
                                if (cacheService.getItem(url).isDownloaded()) {
                                    boolean resetChanged = false;
                                    keepCached: {
                                        if (connected) {
                                            resetChanged = loopChanged;
                                            if (this.activity.isNewHtml(url)) {
                                                break keepCached;
                                            }
                                        }
                                        cacheService.setDownloaded(url, false);
                                        resetChanged = true;
                                    }
                                    cacheChanged = resetChanged;
                                }
                            }
                            itemChanged = cacheChanged;
                        }
                        ++index;
                        loopChanged = itemChanged;
                    }
                    changed = loopChanged;
                }
            }
        }
        return new Boolean(changed);
    }
    
    protected final void onCancelled() {
    }
    
    /**
     * Runs on the UI thread and redraws only for a true result on a task that was not cancelled; a
     * null adapter is skipped.
     */
    protected final void onPostExecute(final Object o) {
        final Boolean b = (Boolean)o;
        if (!this.isCancelled() && b) {
            final BaseAdapter baseAdapter = (BaseAdapter)this.activity.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
