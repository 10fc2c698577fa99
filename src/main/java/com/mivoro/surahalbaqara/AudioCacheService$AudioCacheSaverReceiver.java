/*
 * Handles AudioCacheSaver's result broadcasts for the owning AudioCacheService, and ignores any
 * that do not name the file currently being saved. Saved, cancelled and error outcomes differ only
 * in the event re-broadcast. Each clears the saving state and then, if switchCache queued another
 * file, starts loading it, which finishes the save-then-load sequence that switchCache begins.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.mivoro.surahalbaqara.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

            // Matching on savingFilename drops the result of a save whose slot a later saveCache
            // call for another file took over.
            if (filename != null && filename.equals(service.savingFilename)) {
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFilename = "";
                // For example, after switchCache("b.dat") while "a.dat" is loaded, the SAVED
                // broadcast for "a.dat" arrives here and starts loading "b.dat".
                if (service.pendingFilename != null && service.pendingFilename.length() > 0) {
                    service.loadCache(service.pendingFilename);
                    // Cleared here too because loadCache returns early, leaving pendingFilename
                    // untouched, when that file is already loading or the cache is null.
                    service.pendingFilename = "";
                }
            }
        }
        else if ("com.mivoro.surahalbaqara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

            if (filename != null && filename.equals(service.savingFilename)) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFilename = "";
                if (service.pendingFilename != null && service.pendingFilename.length() > 0) {
                    service.loadCache(service.pendingFilename);
                    service.pendingFilename = "";
                }
            }
        }
        else if ("com.mivoro.surahalbaqara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

            if (filename != null && filename.equals(service.savingFilename)) {
                service.broadcastError();
                service.saving = false;
                service.savingFilename = "";
                if (service.pendingFilename != null && service.pendingFilename.length() > 0) {
                    service.loadCache(service.pendingFilename);
                    service.pendingFilename = "";
                }
            }
        }
    }
}
