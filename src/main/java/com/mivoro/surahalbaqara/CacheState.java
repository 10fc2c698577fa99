package com.mivoro.surahalbaqara;

/**
 * The status of one cache entry: where its download stands, and how the playlist row shows it
 * while the track plays. The name is sent in AudioCacheService's STATUS_CHANGE broadcast.
 */
public enum CacheState {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED
}
