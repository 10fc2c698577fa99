package com.mivoro.surahalbaqara;

/**
 * Sends the status changes of the map AudioCacheService starts with as its STATUS_CHANGE broadcast.
 */
final class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public final void onStatusChanged(String uri, CacheState status) {
        service.broadcastStatusChange(uri, status);
    }
}
