package com.mivoro.surahalbaqara;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's expansion job, run on its worker thread: fields carried over from the
 * current playlist, tracks from the four arrays, and each playlist file entry (an .m3u in the
 * playlist's asset folder) replaced by the tracks it lists. In an .m3u, "#EXTINF:-1,Title" before
 * a URL marks a live stream, and a name without "://" a packaged file. cancel() may come from
 * the main thread while build() runs.
 */
public class PlaylistExpander extends PlaylistBuilder {
    private volatile TaskState state = TaskState.PENDING;

    public PlaylistExpander(String id, String title) {
        playlist.id = id;
        playlist.title = title;
    }

    public PlaylistExpander withTitle(String title) {
        playlist.title = title;
        return this;
    }

    public PlaylistExpander setDescription(String description) {
        playlist.description = description;
        return this;
    }

    public PlaylistExpander setCurrentIndex(int currentIndex) {
        playlist.currentIndex = currentIndex;
        return this;
    }

    public PlaylistExpander setPosition(int position) {
        playlist.position = position;
        return this;
    }

    public PlaylistExpander setOptions(int options) {
        playlist.options = options;
        return this;
    }

    public PlaylistExpander withAuthor(String author) {
        playlist.author = author;
        return this;
    }

    public PlaylistExpander setArtwork(String artwork) {
        playlist.artwork = artwork;
        return this;
    }

    public PlaylistExpander setCategory(String category) {
        playlist.category = category;
        return this;
    }

    public PlaylistExpander setTags(String tags) {
        playlist.tags = tags;
        return this;
    }

    /** The time the playlist was created. */
    public PlaylistExpander setCreated(long created) {
        playlist.created = created;
        return this;
    }

    public PlaylistExpander setTracks(List<AudioItem> tracks) {
        playlist.tracks.clear();
        playlist.tracks.addAll(tracks);
        return this;
    }

    /** The expanded playlist, or null when a playlist file could not be read or the job was cancelled. */
    @Override
    public Playlist build() {
        if (state == TaskState.PENDING) {
            state = TaskState.RUNNING;
        }
        List<AudioItem> tracks = playlist.tracks;
        try {
            for (int i = 0; i < tracks.size() && state != TaskState.CANCELLED; i++) {
                AudioItem entry = tracks.get(i);
                if (entry.getTrackType() == TrackType.PLAYLIST) {
                    tracks.remove(i);
                    List<AudioItem> listed = read(entry);
                    tracks.addAll(i, listed);
                    i += listed.size() - 1;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            state = TaskState.FAILED;
            return null;
        }
        if (state == TaskState.CANCELLED) {
            return null;
        }
        state = TaskState.FINISHED;
        return playlist;
    }

    private List<AudioItem> read(AudioItem entry) throws IOException {
        List<AudioItem> listed = new ArrayList<AudioItem>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                assets.open(playlist.getFolder() + "/" + entry.getUri()), "UTF-8"));
        try {
            String line;
            String title = null;
            boolean live = false;
            while ((line = reader.readLine()) != null && state != TaskState.CANCELLED) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    live = line.startsWith("#EXTINF:-1");
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    boolean url = line.contains("://");
                    TrackType type = !url ? TrackType.ASSET : live ? TrackType.STREAM : TrackType.REMOTE;
                    listed.add(new AudioItem(line, title != null ? title : line, entry.getDescription(), type));
                    title = null;
                    live = false;
                }
            }
        } finally {
            reader.close();
        }
        return listed;
    }

    public void cancel() {
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
