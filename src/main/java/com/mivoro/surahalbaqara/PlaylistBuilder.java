package com.mivoro.surahalbaqara;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * Builds a screen's Playlist from its four track arrays (files, titles, descriptions, types), or
 * with no tracks as the skeleton that the playlist manager expands.
 */
public class PlaylistBuilder {
    /** The app's assets, kept for the expander, which reads packaged playlist files on the manager's thread. */
    static AssetManager assets;
    final Playlist playlist = new Playlist();

    public PlaylistBuilder(Context context) {
        assets = context.getAssets();
    }

    PlaylistBuilder() {
    }

    /** The id, which is also the asset folder, "Audio1020NN/playlist_…". */
    public PlaylistBuilder setId(String id) {
        playlist.id = id;
        return this;
    }

    public PlaylistBuilder setResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
        Resources resources = context.getResources();
        return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
    }

    /** Adds one track per entry of the four parallel arrays. */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.of(types[i])));
        }
        return this;
    }

    public PlaylistBuilder setLoadMode(PlaylistLoadMode loadMode) {
        playlist.loadMode = loadMode;
        return this;
    }

    public PlaylistBuilder setPlayOrder(PlayOrder playOrder) {
        playlist.playOrder = playOrder;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        playlist.repeatMode = repeatMode;
        return this;
    }

    /** The class name of the activity that owns the playlist. */
    public PlaylistBuilder setOwnerClass(String ownerClass) {
        playlist.ownerClass = ownerClass;
        return this;
    }

    public Playlist build() {
        return playlist;
    }
}
