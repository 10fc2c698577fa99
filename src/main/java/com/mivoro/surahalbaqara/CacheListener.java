package com.mivoro.surahalbaqara;

/**
 * Told by the cache map when an entry's status changes.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheState status);
}
