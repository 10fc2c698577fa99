/*
 * Handles AudioCacheLoader's three result broadcasts for the owning AudioCacheService, and acts
 * only when a broadcast names the file that service is currently loading. A successful load swaps
 * the service's cache for the parceled map, marks the file as loaded and clears it from the
 * pending slot. Every accepted outcome re-broadcasts a service-level event and clears the loading
 * state, so a later loadCache for the same name is no longer refused.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
    /**
     * The service's package-private fields are read and written directly from here.
     */
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.mivoro.surahalbaqara.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

            // A result for any other file than loadingFilename belongs to a load that a later
            // loadCache call replaced, so it is ignored.
            if (filename != null && filename.equals(service.loadingFilename)) {
                service.loadedFilename = filename;
                service.cache = (AudioCacheMap)intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);

                if (filename.equals(service.pendingFilename))
                    service.pendingFilename = "";

                // The parceled map is a new object, so it needs its own listener; the one onCreate
                // attached stays on the replaced map.
                service.cache.setListener(new LoadedCacheListener(this));

                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFilename = "";
            }
        }
        else if ("com.mivoro.surahalbaqara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

            if (filename != null && filename.equals(service.loadingFilename)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFilename = "";
            }
        }
        else if ("com.mivoro.surahalbaqara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

            if (filename != null && filename.equals(service.loadingFilename)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFilename = "";
            }
        }
    }
}
