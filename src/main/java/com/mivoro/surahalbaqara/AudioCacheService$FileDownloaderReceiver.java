/*
 * Maps FileDownloader's broadcasts onto entries of the owning service's cache, keyed by source
 * URI, and re-broadcasts them as AudioCache events. Broadcasts with a missing or empty URI, or a
 * URI the cache holds no item for, are ignored. Downloading and downloaded updates are relayed
 * with the target path. A cancellation only updates the entry's status, and an error is reported
 * with its message when one is supplied.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.mivoro.surahalbaqara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

            if (uri != null && uri.length() > 0) {
                // service.cache is used without a null check; the service nulls it only in
                // onDestroy, after this receiver has been unregistered.
                if (service.cache.hasItem(uri)) {
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    service.cache.setStatus(uri, CacheState.DOWNLOADING);
                    service.broadcastDownloading(uri, path);
                }
            }
        }

        if ("com.mivoro.surahalbaqara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

            if (uri != null && uri.length() > 0) {
                if (service.cache.hasItem(uri)) {
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // Both the downloaded flag and the status are updated, so isCached and
                    // getStatus agree for this URI afterwards.
                    service.cache.setDownloaded(uri, true);
                    service.cache.setStatus(uri, CacheState.DOWNLOADED);
                    // The autoplay flag that downloadAudio handed to the downloader comes back
                    // here and is forwarded unchanged to listeners of BROADCAST_ITEM_DOWNLOADED.
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    service.broadcastDownloaded(uri, path, autoplay);
                }
            }
        }
        else if ("com.mivoro.surahalbaqara.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

            if (uri != null && uri.length() > 0) {
                if (service.cache.hasItem(uri)) {
                    // Only the entry's status changes; no AudioCache broadcast is sent for a
                    // cancelled download.
                    service.cache.setStatus(uri, CacheState.CANCELLED);
                }
            }
        }
        else if ("com.mivoro.surahalbaqara.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

            if (uri != null && uri.length() > 0) {
                if (service.cache.hasItem(uri)) {
                    service.cache.setStatus(uri, CacheState.ERROR);
                    String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    // A non-empty message goes out through broadcastFileError, which carries it in
                    // the EXTRA_FILE extra of BROADCAST_ERROR; otherwise the generic error with an
                    // empty EXTRA_FILE is sent.
                    if (message != null && message.length() > 0)
                        service.broadcastFileError(message);
                    else
                        service.broadcastError();
                }
            }
        }
    }
}
