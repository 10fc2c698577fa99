package com.mivoro.surahalbaqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A screen's rows: each track's title and description, the current one marked, and a playlist swapped in. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    private static Playlist build(String id, int files, int titles, int descriptions, int types) {
        return new PlaylistBuilder(Host.app()).setId(id).setResources(Host.app(), files, titles, descriptions, types)
                .build();
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    private static boolean bold(View row) {
        Typeface typeface = text(row, android.R.id.text1).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    @Test
    public void rowsShowTheTracksAndMarkTheCurrentOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = build("Audio102050/playlist_548378_495624_102050", R.array.Audio102050_track_files,
                R.array.Audio102050_track_titles, R.array.Audio102050_track_descriptions,
                R.array.Audio102050_track_types);
        playlist.setCurrentIndex(1);
        // A two-line row with text1 and text2, as the screens' row layouts have.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, playlist, android.R.layout.simple_list_item_2);
        FrameLayout parent = new FrameLayout(activity);

        assertEquals(4, adapter.getCount());
        assertSame(playlist.getItem(3), adapter.getItem(3));
        View row = adapter.getView(0, null, parent);
        assertEquals("Tone one", text(row, android.R.id.text1).getText().toString());
        assertEquals("A 440 Hz tone, 2 s", text(row, android.R.id.text2).getText().toString());
        assertFalse(bold(row));
        // A reused row is marked anew for the track it now shows.
        row = adapter.getView(1, row, parent);
        assertEquals("Tone two", text(row, android.R.id.text1).getText().toString());
        assertTrue(bold(row));

        Playlist other = build("Audio102051/playlist_548378_495624_102051", R.array.Audio102051_track_files,
                R.array.Audio102051_track_titles, R.array.Audio102051_track_descriptions,
                R.array.Audio102051_track_types);
        adapter.setPlaylist(other);
        assertEquals(other.size(), adapter.getCount());
        row = adapter.getView(0, row, parent);
        assertEquals(other.getItem(0).getTitle(), text(row, android.R.id.text1).getText().toString());
        assertFalse(bold(row));
    }
}
