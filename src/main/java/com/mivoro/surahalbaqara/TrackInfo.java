package com.mivoro.surahalbaqara;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year tags of a track, as read by AssetFetchTask or RemoteInfoTask; a tag
 * the track does not have reads as an empty string.
 */
public class TrackInfo {
    private final String artist;
    private final String album;
    private final String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
