/*
 * Runs in the background and brings each playlist entry's cache record in line with storage and
 * the playback service, then refreshes the list if anything changed. doInBackground reads
 * player.playlist, player.cacheService and player.audioService. It resets downloaded flags whose
 * files can no longer be used, starts queued downloads when allowed, and rewrites the playing,
 * streaming or paused status of the current item. It returns whether any record changed.
 * onPostExecute calls notifyDataSetChanged only when that result is true and the task was not
 * cancelled.
 */
package com.mivoro.surahalbaqara;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStatusRefreshTask extends AsyncTask
{

    /**
     * The constructor leaves this null, so the caller must set it before execute; doInBackground
     * dereferences it with no check.
     */
    Audio102063 player;

    CacheStatusRefreshTask()
    {
    }

    protected final Object doInBackground(Object aobj[])
    {
        // Copied once, so the whole pass works on the same service reference even if the player's
        // field changes meanwhile.
        AudioCacheService cacheService = player.cacheService;
        boolean changed;
        if (player.playlist != null && cacheService != null)
        {
            // Both connection answers are read once per run, so every item in the pass is judged
            // against the same values.
            boolean storageReady = ConnectionState.isConnected();
            boolean downloadAllowed = ConnectionState.canDownload();
            if (player.audioService != null)
            {
                boolean samePlaylist = player.playlist.matches(player.audioService.getPlaylist());
                // The service's current item counts only when the service holds this same
                // playlist; otherwise AudioItem.empty() stands in as the current item.
                AudioItem currentItem = samePlaylist ? player.audioService.getCurrentItem() : AudioItem.empty();
                int count = player.playlist.size();
                changed = false;
                // isCancelled is checked before each item, so a cancelled task stops early and
                // returns whatever changed up to that point.
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = player.playlist.getItem(i);
                    if (audioitem == null)
                    {
                        continue;
                    }
                    String s = audioitem.getUri();
                    boolean isCurrent = audioitem.isSameAs(currentItem);
                    if (cacheService.hasItem(s))
                    {
                        CacheItem cacheitem = cacheService.getItem(s);
                        // a downloaded entry whose file can no longer be used is reset
                        if (cacheitem.isDownloaded() && !(storageReady && player.isCached(s)))
                        {
                            cacheService.setDownloaded(s, false);
                            changed = true;
                        }
                        CacheState cachestate = cacheitem.getState();
                        // Queued entries start only while downloads are allowed. Live streams and
                        // entries not marked downloadable stay queued.
                        if (downloadAllowed && cachestate == CacheState.QUEUED)
                        {
                            if (audioitem.isDownloadable() && !audioitem.getTrackType().isLiveStream())
                            {
                                cacheService.downloadAudio(audioitem.getUri(), false, false);
                            }
                        } else
                        if ((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                        {
                            // A PLAYING or STREAMING entry that is not the current item of this
                            // same playlist is marked STOPPED. The current item is marked again
                            // just below.
                            cacheService.setStatus(s, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // While the current item plays or is paused, its status is written and changed
                    // is set on every pass. So every run during playback ends in a list refresh.
                    if (samePlaylist && isCurrent)
                    {
                        // Streaming wins over plain playing. For example, isPlaying true with
                        // isStreaming true gives STREAMING, and isPlaying true with isStreaming
                        // false gives PLAYING. If the item is neither playing nor paused, no
                        // status is written.
                        if (player.audioService.isPlaying())
                        {
                            if (player.audioService.isStreaming())
                            {
                                cacheService.setStatus(s, CacheState.STREAMING);
                                changed = true;
                            } else
                            {
                                cacheService.setStatus(s, CacheState.PLAYING);
                                changed = true;
                            }
                        } else
                        if (player.audioService.isPaused())
                        {
                            cacheService.setStatus(s, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else
            {
                // Without a bound audio service, only the downloaded flags are checked. No status
                // changes and no downloads start.
                int count = player.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = player.playlist.getItem(i);
                    if (audioitem != null)
                    {
                        String s = audioitem.getUri();
                        if (cacheService.hasItem(s) && cacheService.getItem(s).isDownloaded() && !(storageReady && player.isCached(s)))
                        {
                            cacheService.setDownloaded(s, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            if (player.playlist != null)
            {
                AudioCacheService cacheservice = cacheService;
            }
            // With no playlist or no cache service, the pass reports no change.
            changed = false;
        }
        // The result is boxed because the AsyncTask result travels as an Object to onPostExecute.
        return new Boolean(changed);
    }

    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        // A cancelled task skips the refresh even if its background pass already changed records.
        if (!isCancelled() && boolean1.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)player.getListAdapter();
            if (baseadapter != null)
            {
                baseadapter.notifyDataSetChanged();
            }
        }
    }
}
