/*
 * Puts every playlist manager in MANAGERS through the same requests. A skeleton playlist is
 * expanded from Audio102051's arrays and saved, then loaded back. A stale or deleted file is
 * refused, as is a truncated one, and a cancel stops the expansion. Each manager is reached by
 * reflection from its two-digit suffix, and its static current playlist is read and set through
 * getCurrentPlaylist and setCurrentPlaylist. run() clears broadcasts, lets Host run the request
 * and returns what the manager sent as "ACTION STATUS" strings, so each step is compared as a
 * short list.
 */
package com.mivoro.surahalbaqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Every playlist manager, driven as the screens drive it, with the expandable data of Audio102051. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Suffixes appended to "Audio1020" to form each manager's class and action names.
     */
    private static final String[] MANAGERS = {"50", "51", "53", "54", "55", "57", "58", "59", "60", "61", "62", "63",
            "64", "65", "66"};
    private static final String EXTRA = "com.mivoro.surahalbaqara.PlaylistManager.extra.";

    @Before
    public void setUp() {
        Host.install();
    }

    private static Class<?> manager(String nn) throws Exception {
        return Class.forName("com.mivoro.surahalbaqara.Audio1020" + nn + "_PlaylistManager");
    }

    private static Playlist current(String nn) throws Exception {
        // The method is static, so invoke is given null as its target.
        return (Playlist) manager(nn).getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private static Intent request(String nn, String action) throws Exception {
        return new Intent("com.mivoro.surahalbaqara.Audio1020" + nn + ".PlaylistManager.action." + action, null,
                Host.app(), manager(nn)).putExtra(EXTRA + "FILENAME", "Audio1020" + nn + "_playlist.json");
    }

    private static Intent expand(String nn) throws Exception {
        // A skeleton with only an id; EXPAND fills its tracks from the resource arrays passed as
        // extras.
        Playlist skeleton = new PlaylistBuilder(Host.app()).setId("Audio102051/playlist_548378_495624_102051").build();
        manager(nn).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, skeleton);
        // SAVE_AFTER_EXPANDING makes the manager write the file, which is why PLAYLIST_SAVED
        // follows PLAYLIST_EXPANDED.
        return request(nn, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio102051_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio102051_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio102051_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio102051_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the request as a screen does, lets the host run it and returns the broadcasts it sent, as "ACTION STATUS". */
    private static List<String> run(Intent intent) {
        // Cleared first so that the list holds only this request's broadcasts.
        shadowOf(Host.app()).clearBroadcastIntents();
        Host.app().startService(intent);
        Host.runStartedServices();
        return sent();
    }

    private static List<String> sent() {
        List<String> sent = new ArrayList<String>();
        for (Intent broadcast : shadowOf(Host.app()).getBroadcastIntents()) {
            String action = broadcast.getAction();
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Keeps the text after the action's last dot and appends any status, e.g.
            // "PLAYLIST_NOT_LOADED NOT_FOUND".
            sent.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return sent;
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<String>();
        for (AudioItem item : playlist.getTracks()) {
            uris.add(item.getTrackType() + " " + item.getUri());
        }
        return uris;
    }

    @Test
    public void expandsSavesAndLoadsByAge() throws Exception {
        for (String nn : MANAGERS) {
            assertEquals(nn, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(nn)));
            Playlist expanded = current(nn);
            assertEquals(nn, List.of("ASSET tone1.ogg", "ASSET tone2.ogg", "REMOTE http://127.0.0.1:8765/tone.ogg",
                    "STREAM http://127.0.0.1:8765/stream"), uris(expanded));

            // Clears the current playlist so that LOAD must rebuild it from the saved file.
            manager(nn).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
            assertEquals(nn, List.of("PLAYLIST_LOADED"), run(request(nn, "LOAD")));
            assertEquals(nn, uris(expanded), uris(current(nn)));
            assertEquals(nn, expanded.getId(), current(nn).getId());

            File file = Host.app().getFileStreamPath("Audio1020" + nn + "_playlist.json");
            // Backdates the file by two days (2 × 86400000 ms), so the default load reports STALE,
            // while a MAX_AGE of 0 still loads it.
            file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
            assertEquals(nn, List.of("PLAYLIST_NOT_LOADED STALE"), run(request(nn, "LOAD")));
            assertEquals(nn, List.of("PLAYLIST_LOADED"),
                    run(request(nn, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
            assertTrue(file.delete());
            assertEquals(nn, List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(request(nn, "LOAD")));
        }
    }

    @Test
    public void corruptFileIsNotLoaded() throws Exception {
        for (String nn : MANAGERS) {
            // Writes a JSON object cut off after its first key, so loading reports ERROR_LOADING.
            Host.app().openFileOutput("Audio1020" + nn + "_playlist.json", 0).write("{\"id\":".getBytes("UTF-8"));
            assertEquals(nn, List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(request(nn, "LOAD")));
        }
    }

    @Test
    public void cancelStopsExpansion() throws Exception {
        for (String nn : MANAGERS) {
            shadowOf(Host.app()).clearBroadcastIntents();
            @SuppressWarnings({"unchecked", "rawtypes"})
            IntentServiceController<? extends IntentService> controller =
                    Robolectric.buildIntentService((Class) manager(nn), expand(nn)).create();
            controller.get().onStartCommand(request(nn, "CANCEL"), 0, 1);
            // Handles the EXPAND given at build time; the cancel sent before it turns it into
            // ERROR with CANCELLED_EXPANDING.
            controller.handleIntent();
            assertEquals(nn, List.of("ERROR CANCELLED_EXPANDING"), sent());
        }
    }

    @Test
    public void expansionOfAMissingPlaylistFileFails() throws Exception {
        Intent intent = expand("54");
        // Swaps the current playlist, after the intent was built, for one with Audio102050's id,
        // and the expansion then broadcasts ERROR with ERROR_EXPANDING.
        manager("54").getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null,
                new PlaylistBuilder(Host.app()).setId("Audio102050/playlist_548378_495624_102050").build());
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(intent));
    }
}
