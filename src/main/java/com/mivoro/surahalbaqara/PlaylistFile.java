/*
 * Holds one playlist and one task state for both directions: save() writes the constructor's
 * playlist as a JSON object with a tracks array, and load() reads those keys back into a new
 * Playlist. The state goes PENDING, RUNNING, then FINISHED or FAILED. playerState, loadMode and
 * the shuffle order are never written, so a loaded playlist gets Playlist's defaults for them.
 */
package com.mivoro.surahalbaqara;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

/**
 * A playlist saved as JSON in the app's files under the name a screen gives. load() reads the file
 * and its time (timestamp, the file's last change) and getPlaylist() makes the Playlist; a main
 * thread that sets state to CANCELLED stops a load. Content that is not a saved playlist leaves
 * the file failed, without an exception.
 */
public class PlaylistFile {
    /**
     * Volatile so a CANCELLED written by another thread is seen by load()'s read loop.
     */
    public volatile TaskState state = TaskState.PENDING;
    /** When the file was written, in ms since 1970. */
    public long timestamp;
    /**
     * The constructor's playlist for save(), replaced by the parsed one only when load() parses
     * successfully.
     */
    private Playlist playlist;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Throws FileNotFoundException when there is no such file, IOException when it can't be read. */
    public void load(Context context, String filename) throws IOException {
        if (state == TaskState.PENDING) {
            state = TaskState.RUNNING;
        }
        // File.lastModified() returns 0 for a missing file, which openFileInput then reports by
        // throwing.
        timestamp = context.getFileStreamPath(filename).lastModified();
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
        try {
            char[] buffer = new char[4096];
            int count;
            // read gives -1 at the end and up to 4096 chars a pass: 10000 chars may come as 4096,
            // 4096, 1808.
            while ((count = reader.read(buffer)) > 0) {
                // Checked once per chunk; returning leaves playlist unchanged and the finally
                // still closes the reader.
                if (state == TaskState.CANCELLED) {
                    return;
                }
                text.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        try {
            playlist = parse(new JSONObject(text.toString()));
            state = TaskState.FINISHED;
        } catch (JSONException | IllegalArgumentException e) {
            state = TaskState.FAILED;
        }
    }

    /** The loaded playlist, or null when nothing was loaded. */
    public Playlist getPlaylist(Context context) {
        // context is not used; a previous playlist is withheld unless the state is FINISHED.
        return state == TaskState.FINISHED ? playlist : null;
    }

    /**
     * id, playOrder, repeatMode, tracks and each track's uri, title, description and type are
     * required, and a missing one throws JSONException; other strings default to null, numbers to
     * 0 and currentIndex to -1.
     */
    private static Playlist parse(JSONObject json) throws JSONException {
        Playlist result = new Playlist();
        result.id = json.getString("id");
        result.title = json.optString("title", null);
        result.description = json.optString("description", null);
        result.artwork = json.optString("artwork", null);
        result.author = json.optString("author", null);
        result.category = json.optString("category", null);
        result.tags = json.optString("tags", null);
        result.ownerClass = json.optString("ownerClass", null);
        result.position = json.optInt("position");
        result.options = json.optInt("options");
        result.created = json.optLong("created");
        result.currentIndex = json.optInt("currentIndex", -1);
        result.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
        result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                    track.getString("description"), TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            result.tracks.add(item);
        }
        return result;
    }

    /** Writes the playlist given to the constructor; throws IOException when it can't. */
    public void save(Context context, String filename) throws IOException {
        state = TaskState.RUNNING;
        try {
            JSONArray tracks = new JSONArray();
            // save() needs a playlist from the constructor or a finished load; with none this
            // throws NullPointerException.
            for (AudioItem item : playlist.tracks) {
                // putOpt leaves out null artist, album and year, which parse() reads back as null.
                tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("type", item.getTrackType().name())
                        .putOpt("artist", item.artist).putOpt("album", item.album).putOpt("year", item.year));
            }
            JSONObject json = new JSONObject().put("id", playlist.id).putOpt("title", playlist.title)
                    .putOpt("description", playlist.description).putOpt("artwork", playlist.artwork)
                    .putOpt("author", playlist.author).putOpt("category", playlist.category)
                    .putOpt("tags", playlist.tags).putOpt("ownerClass", playlist.ownerClass)
                    .put("position", playlist.position).put("options", playlist.options)
                    .put("created", playlist.created).put("currentIndex", playlist.currentIndex)
                    .put("playOrder", playlist.playOrder.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("tracks", tracks);
            // MODE_PRIVATE overwrites any existing file of that name, which also updates the
            // timestamp load() reads.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Reached only after the write and close; an IOException passes to the caller with
            // state still RUNNING.
            state = TaskState.FINISHED;
        } catch (JSONException e) {
            state = TaskState.FAILED;
            throw new IOException(e);
        }
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isFailed() {
        return state == TaskState.FAILED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
