package com.mivoro.surahalbaqara;

/**
 * Finishes AudioCacheService.deleteCache once the file is deleted: the entry is reset as for a
 * file already gone, and DELETED is broadcast. A file that stays gets an ERROR broadcast.
 */
final class DeleteCallback {
    final AudioCacheService service;
    final String uri;
    final String path;

    DeleteCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    final void onDeleted(boolean deleted) {
        if (deleted) {
            service.setDownloaded(uri, false);
            service.setStatus(uri, CacheState.READY);
            service.broadcastDeleted(uri, path);
        }
        else
            service.broadcastErrorMessage(path, "Cannot delete " + path);
    }
}
