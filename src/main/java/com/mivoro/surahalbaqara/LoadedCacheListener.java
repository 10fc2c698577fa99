package com.mivoro.surahalbaqara;

/**
 * Sends the status changes of a map the loader brought in as AudioCacheService's STATUS_CHANGE
 * broadcast.
 */
final class LoadedCacheListener implements CacheListener {
    final AudioCacheService$AudioCacheLoaderReceiver receiver;

    LoadedCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onStatusChanged(String uri, CacheState status) {
        receiver.service.broadcastStatusChange(uri, status);
    }
}
