/*
 * Keeps one cache entry per track uri in a HashMap. The setters go through item(), which creates
 * an entry the first time a uri is set, while the getters go through getItem(), which falls back
 * to CacheItem.empty() and so never adds one. writeToParcel and CREATOR share one layout, which is
 * also the byte format of the saver's file: a count, then for each entry its uri, state name,
 * downloaded flag as an int, progress and file name. The listener is not written, so a loaded map
 * has none until setListener is called.
 */
package com.mivoro.surahalbaqara;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache entries, keyed by track uri. A setter adds the entry when the uri is new. The
 * map travels to the saver and back from the loader as a Parcelable; its listener stays behind.
 */
public class AudioCacheMap implements PlayerLoader, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The leading count sets how many entries are read; a count of 0 or less yields an
            // empty map. For example, a count of 2 reads two groups of five values.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.item(in.readString());
                // valueOf throws on a name that no CacheState has, and AudioCacheLoader catches
                // that RuntimeException and reports ERROR.
                item.state = CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
                item.fileName = in.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Used only by the setters, so setting any field of an unknown uri is enough to make hasItem
     * true for it.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A lookup for an unknown uri adds nothing, so reads leave hasItem unchanged.
        return item != null ? item : CacheItem.empty();
    }

    /** The app's own folder on external storage. */
    @Override
    public String getCacheFolder() {
        return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.mivoro.surahalbaqara/cache/";
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** The listener hears of a status only when it differs from the entry's last one. */
    @Override
    public void setStatus(String uri, CacheState status) {
        CacheItem item = item(uri);
        // Setting the same status twice changes nothing the second time and notifies once.
        if (item.state != status) {
            item.state = status;
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setPath(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getFilePath(String uri) {
        String name = getFileName(uri);
        // An empty file name gives "" rather than the bare folder path.
        return name.length() > 0 ? getCacheFolder() + name : "";
    }

    @Override
    public String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /** The uri with every character that is not a letter, digit, dot, dash or underscore made '_'. */
    @Override
    public String createFileName(String uri) {
        return uri.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the reads in CREATOR field for field, or loading a
        // saved file fails.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
            out.writeString(item.fileName);
        }
    }
}
