package com.mivoro.surahalbaqara;

/**
 * The audio cache, keyed by track uri: each entry has its status, its downloaded flag, the saved
 * playback position and the name of its file in the cache folder.
 */
public interface PlayerLoader {
    CacheItem getItem(String uri);

    /** The cache folder, ending in a separator. */
    String getCacheFolder();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheState status);

    void setStatus(String uri, CacheState status);

    void setPath(String uri, String fileName);

    void setDownloaded(String uri, boolean downloaded);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheState getStatus(String uri);

    /** The cache folder plus the entry's file name, or "" when it has none. */
    String getFilePath(String uri);

    String getFileName(String uri);

    /** A file name for the uri's download, made from the uri. */
    String createFileName(String uri);
}
