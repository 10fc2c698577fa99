package com.mivoro.surahalbaqara;

import java.util.Locale;

/**
 * The kind of a playlist entry, named in lower case in the Audio1020NN_track_types arrays: a file
 * packaged under the playlist's asset folder, a live stream, a remote file that can be cached, or a
 * playlist file (.m3u) that expanding replaces with the tracks it lists.
 */
public enum TrackType {
    ASSET, STREAM, REMOTE, PLAYLIST;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    static TrackType of(String name) {
        return valueOf(name.trim().toUpperCase(Locale.US));
    }
}
