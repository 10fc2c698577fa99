package com.mivoro.surahalbaqara;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with the current index (-1 for none), the play order, repeat mode
 * and the player state last seen for it. The id is also the asset folder of its packaged files.
 * Made by PlaylistBuilder, PlaylistExpander and PlaylistFile; the activity, its playlist manager
 * and the audio service share one instance.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String artwork;
    String author;
    String category;
    String tags;
    String ownerClass;
    int position;
    int options;
    long created;
    final List<AudioItem> tracks = new ArrayList<AudioItem>();
    int currentIndex = -1;
    PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlayerState playerState = PlayerState.Stopped;
    PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    /** The shuffled play order, as indexes into tracks. */
    private final List<Integer> shuffled = new ArrayList<Integer>();

    Playlist() {
    }

    /** True when a screen's track data has a playlist file entry, which the manager has to expand. */
    public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesId);
        String[] files = resources.getStringArray(trackFilesId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.of(types[i]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The same playlist: the same id, whether or not it is the same object or holds the same track objects. */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** The asset folder of the packaged tracks, which is the id. */
    public String getFolder() {
        return id;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return category;
    }

    public String getTags() {
        return tags;
    }

    public int getPosition() {
        return position;
    }

    public int getOptions() {
        return options;
    }

    public long getCreated() {
        return created;
    }

    public List<AudioItem> getTracks() {
        return tracks;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /** The cache key (URI) of the item at index, or null. */
    public String getCacheKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(tracks.get(i).getUri(), uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public PlayOrder getPlayOrder() {
        return playOrder;
    }

    public void setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        shuffled.clear();
        for (int i = 0; i < tracks.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order. After the last one it wraps in ALL_TRACKS; otherwise a
     * MANUAL move stays on it and an AUTOMATIC one leaves no current track. An AUTOMATIC move in
     * ONE_TRACK stays on the current track.
     */
    public void next(AdvanceMode mode) {
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int step = stepOf(currentIndex) + 1;
        if (step < tracks.size()) {
            currentIndex = trackAt(step);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !tracks.isEmpty()) {
            currentIndex = trackAt(0);
        } else if (mode == AdvanceMode.AUTOMATIC) {
            currentIndex = -1;
        }
    }

    /** Moves to the previous track in play order; before the first one it wraps only in ALL_TRACKS. */
    public void previous() {
        int step = stepOf(currentIndex) - 1;
        if (step >= 0) {
            currentIndex = trackAt(step);
        } else if (!tracks.isEmpty()) {
            currentIndex = trackAt(repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex) ? tracks.size() - 1 : 0);
        }
    }

    /** True in SHUFFLE, which makes its order first when the playlist got SHUFFLE without shuffle(). */
    private boolean isShuffled() {
        if (playOrder == PlayOrder.SHUFFLE && shuffled.size() != tracks.size()) {
            shuffle();
        }
        return playOrder == PlayOrder.SHUFFLE;
    }

    /** The step of play order that plays track index, or -1 for none. */
    private int stepOf(int index) {
        return !isValidIndex(index) ? -1 : isShuffled() ? shuffled.indexOf(index) : index;
    }

    private int trackAt(int step) {
        return isShuffled() ? shuffled.get(step) : step;
    }
}
