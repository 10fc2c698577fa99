/*
 * Runs off the main thread to walk the owning Audio102051's playlist and compare each item's cache
 * entry with the network and player, then refreshes the list on the main thread when an update was
 * made. doInBackground reads audio.playlist, audio.cacheService and audio.audioService. With a
 * player present it clears stale downloaded flags, calls downloadAudio for QUEUED entries, stops
 * entries that are no longer current and sets the current item to STREAMING, PLAYING or PAUSED.
 * Without a player it only clears downloaded flags. onPostExecute consumes the Boolean it returns,
 * and audio must be assigned before execute because doInBackground dereferences it at once.
 */
package com.mivoro.surahalbaqara;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist items in line with the player; returns whether anything changed.
final class Audio102051CacheSyncTask
    extends AsyncTask
{
    /**
     * Owning screen whose playlist, services and list adapter this task reads; no constructor sets
     * it, so callers assign it directly.
     */
    Audio102051 audio;

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        // Copied into a local so every step of the pass uses the same service object even if
        // audio.cacheService is reassigned meanwhile.
        AudioCacheService cacheService = audio.cacheService;
        boolean changed;
        if(audio.playlist != null && cacheService != null)
        {
            // Both network checks are sampled once per run, so every item in one pass is judged
            // against the same connectivity.
            boolean streamingAllowed = ConnectionState.isConnected();
            boolean downloadAllowed = ConnectionState.canDownload();
            if(audio.audioService != null)
            {
                // When the player holds another playlist, currentItem is AudioItem.empty(), and
                // every PLAYING or STREAMING entry is set to STOPPED through the !samePlaylist
                // test, whatever isSameAs returns.
                boolean samePlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                int size = audio.playlist.size();
                changed = false;
                // Cancellation is checked before each item, so a cancelled run stops partway with
                // the earlier updates already applied to the cache service.
                for(int i = 0; i < size && !isCancelled(); i++)
                {
                    AudioItem audioitem = audio.playlist.getItem(i);
                    // Null playlist slots are skipped without touching the cache.
                    if(audioitem == null)
                        continue;
                    // The item's URI is the key for every cache lookup and update below.
                    String key = audioitem.getUri();
                    boolean isCurrent = audioitem.isSameAs(currentItem);
                    if(cacheService.hasItem(key))
                    {
                        CacheItem cacheitem = cacheService.getItem(key);
                        // A downloaded flag is cleared unless streaming is allowed and isCached
                        // accepts the key.
                        if(cacheitem.isDownloaded() && !(streamingAllowed && audio.isCached(key)))
                        {
                            cacheService.setDownloaded(key, false);
                            changed = true;
                        }
                        // At most one of the next two branches acts: QUEUED entries go to download
                        // when allowed, otherwise PLAYING or STREAMING entries that are not the
                        // player's current item are stopped.
                        CacheState cachestate = cacheitem.getState();
                        // With downloads disallowed a QUEUED entry falls to the else branch but
                        // fails its PLAYING/STREAMING test, so it is left as stored.
                        if(downloadAllowed && cachestate == CacheState.QUEUED)
                        {
                            // restart queued downloads whose file is not there yet
                            if(audioitem.isDownloadable() && !audioitem.getTrackType().isLiveStream())
                                cacheService.downloadAudio(audioitem.getUri(), false, false);
                        } else
                        if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                        {
                            cacheService.setStatus(key, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // Runs whether or not hasItem accepted the key and comes after the stop step,
                    // so the current item's state is set last; when the player is neither playing
                    // nor paused nothing is set.
                    if(samePlaylist && isCurrent)
                    {
                        // changed becomes true on every pass that finds the current item playing
                        // or paused, even when the stored state already matched, so the adapter is
                        // refreshed on each such run.
                        if(audio.audioService.isPlaying())
                        {
                            if(audio.audioService.isStreaming())
                            {
                                cacheService.setStatus(key, CacheState.STREAMING);
                                changed = true;
                            } else
                            {
                                cacheService.setStatus(key, CacheState.PLAYING);
                                changed = true;
                            }
                        } else
                        if(audio.audioService.isPaused())
                        {
                            cacheService.setStatus(key, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else
            {
                // Without a player there is no current item, so stored states such as PLAYING stay
                // as they are and only downloaded flags are checked.
                int size = audio.playlist.size();
                changed = false;
                for(int i = 0; i < size && !isCancelled(); i++)
                {
                    AudioItem audioitem = audio.playlist.getItem(i);
                    if(audioitem != null)
                    {
                        String key = audioitem.getUri();
                        if(cacheService.hasItem(key) && cacheService.getItem(key).isDownloaded() && !(streamingAllowed && audio.isCached(key)))
                        {
                            cacheService.setDownloaded(key, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            if(audio.playlist != null)
            {
                AudioCacheService service = cacheService;
            }
            changed = false;
        }
        // false whenever the playlist or the cache service was null.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        // Runs on the main thread, so the adapter is notified where list views may be touched.
        Boolean changed = (Boolean)obj;
        if(!isCancelled() && changed)
        {
            // Cast to BaseAdapter because notifyDataSetChanged is declared there rather than on
            // ListAdapter; a null adapter is skipped.
            BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
