/*
 * Walks the activity's playlist on a background thread and reconciles each item's entry in the
 * cache service with what the device and the player currently allow. Downloaded entries lose their
 * flag unless streaming is possible and the track still counts as cached; when the audio service
 * is bound, queued entries are downloaded and play states are moved onto the item the service is
 * on now. doInBackground reports whether anything changed, and onPostExecute refreshes the list
 * adapter only then, so the rows redraw once after all edits. The activity field must be set
 * before the task is executed, since every step reads through it.
 */
package com.mivoro.surahalbaqara;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
    Audio102059 audioActivity;

    protected final Object doInBackground(Object unused[]) {
        AudioCacheService cacheService = audioActivity.audioCacheService;
        boolean isChanged = false;
        // With no playlist or no cache service there is nothing to reconcile, so the result is
        // false.
        if(audioActivity.playlist == null || cacheService == null)
        {
             if (audioActivity.playlist != null)
             {
               AudioCacheService audio = cacheService;

             }
            return Boolean.valueOf(isChanged);
        }
        // Both flags are read once, so every item in this pass is judged against the same
        // connection state.
        boolean isStreaming = ConnectionState.isConnected();
        boolean enableCaching = ConnectionState.canDownload();
        if(audioActivity.audioService != null)
        {
            boolean isSamePlaylist = audioActivity.playlist.matches(audioActivity.audioService.getPlaylist());
            // When the service holds a different playlist, rows are compared against an empty item
            // so they are not matched to a track from elsewhere.
            AudioItem currentItem = isSamePlaylist ? audioActivity.audioService.getCurrentItem() : AudioItem.empty();
            int totalItems = audioActivity.playlist.size();
            // The loop checks isCancelled so a cancelled task stops between items; AsyncTask then
            // calls onCancelled, which does nothing, instead of onPostExecute.
            for(int i = 0; i < totalItems && !isCancelled(); i++)
            {
                AudioItem forEachItem = audioActivity.playlist.getItem(i);
                if(forEachItem != null)
                {
                    String itemId = forEachItem.getUri();
                    boolean isSameItem = forEachItem.isSameAs(currentItem);
                    if(cacheService.hasItem(itemId))
                    {
                        CacheItem cacheItem = cacheService.getItem(itemId);
                        if(cacheItem.isDownloaded())
                        {
                            // A downloaded entry keeps its flag only when streaming is possible
                            // and isTrackCached confirms it; offline, isPinned stays false and the
                            // flag is cleared.
                            boolean isPinned = false;
                            if(isStreaming)
                                isPinned = Audio102059.isTrackCached(audioActivity, itemId);
                            if(!isPinned)
                            {
                                cacheService.setDownloaded(itemId, false);
                                isChanged = true;
                            }
                        }
                        CacheState state = cacheItem.getState();
                        // Queued entries are downloaded only while caching is allowed, and never
                        // for live streams or items that are not downloadable.
                        if(enableCaching && state == CacheState.QUEUED)
                        {
                            if(forEachItem.isDownloadable() && !forEachItem.getTrackType().isLiveStream())
                                cacheService.downloadAudio(forEachItem.getUri(), false, false);
                        } else
                        if(state == CacheState.PLAYING || state == CacheState.STREAMING)
                        {
                            // A PLAYING or STREAMING mark survives only on the service's current
                            // item from this same playlist; for example, a row still marked
                            // PLAYING after the service moved to the next track is reset to
                            // STOPPED.
                            boolean validPlayingCache = isSamePlaylist && isSameItem;
                            if(!validPlayingCache)
                            {
                                cacheService.setStatus(itemId, CacheState.STOPPED);
                                isChanged = true;
                            }
                        }
                    }
                    // This runs outside the hasItem check, setting the current item's status from
                    // the live player; a paused player gives PAUSED, and a player neither playing
                    // nor paused leaves the status as it was.
                    if(isSamePlaylist && isSameItem)
                        if(audioActivity.audioService.isPlaying())
                        {
                            if(audioActivity.audioService.isStreaming())
                            {
                                cacheService.setStatus(itemId, CacheState.STREAMING);
                                isChanged = true;
                            } else
                            {
                                cacheService.setStatus(itemId, CacheState.PLAYING);
                                isChanged = true;
                            }
                        } else
                        if(audioActivity.audioService.isPaused())
                        {
                            cacheService.setStatus(itemId, CacheState.PAUSED);
                            isChanged = true;
                        }
                }
            }

        } else
        {
            // Without a bound audio service only the downloaded flags are reconciled; queue and
            // play states are left untouched.
            int totalItems = audioActivity.playlist.size();
            for(int i = 0; i < totalItems && !isCancelled(); i++)
            {
                AudioItem forEachItem = audioActivity.playlist.getItem(i);
                if(forEachItem != null)
                {
                    String itemId = forEachItem.getUri();
                    if(cacheService.hasItem(itemId))
                    {
                        CacheItem cacheItem = cacheService.getItem(itemId);
                        if(cacheItem.isDownloaded())
                        {
                            boolean isPinned = false;
                            if(isStreaming)
                                isPinned = Audio102059.isTrackCached(audioActivity, itemId);
                            if(!isPinned)
                            {
                                cacheService.setDownloaded(itemId, false);
                                isChanged = true;
                            }
                        }
                    }
                }
            }

        }
        return Boolean.valueOf(isChanged);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object userContext) {
        Boolean isChanged = (Boolean)userContext;
        // The adapter is notified only when some entry changed and the task was not cancelled, so
        // a pass that edited nothing causes no redraw.
        if(!isCancelled() && isChanged.booleanValue())
        {
            BaseAdapter listAdapter = (BaseAdapter)audioActivity.getListAdapter();
            if(listAdapter != null)
                listAdapter.notifyDataSetChanged();
        }
    }
}
