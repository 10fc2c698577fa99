package com.mivoro.surahalbaqara;

/**
 * One entry of the audio cache. AudioCacheMap writes its fields; callers read it through the getters.
 */
public class CacheItem {
    CacheState state = CacheState.NONE;
    boolean downloaded;
    int progress;
    String fileName = "";

    /** A blank entry, for a uri the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public CacheState getState() {
        return state;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
}
