/*
 * Checks Playlist navigation, matching and time formatting on Audio102050's four resource tracks,
 * rebuilt before each test by build(). The sequential, repeat and shuffle cases move the current
 * index with next and previous and compare it with the expected index. The identity cases compare
 * playlists by id and items by their fields, and TimeFormatter is tried on a negative value, a
 * time under an hour and one over an hour.
 */
package com.mivoro.surahalbaqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The playlist rules the screens, managers and service rest on, on Audio102050's four fixed tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String ID = "Audio102050/playlist_548378_495624_102050";
    private Playlist playlist;

    private static Playlist build(String id) {
        return new PlaylistBuilder(Host.app()).setId(id).setResources(Host.app(), R.array.Audio102050_track_files,
                R.array.Audio102050_track_titles, R.array.Audio102050_track_descriptions,
                R.array.Audio102050_track_types).build();
    }

    @Before
    public void setUp() {
        playlist = build(ID);
    }

    @Test
    public void sequentialOrderAtBothEnds() {
        // On a fresh playlist a manual next lands on 0, and previous at 0 stays there.
        playlist.next(AdvanceMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(3);
        playlist.next(AdvanceMode.MANUAL);
        assertEquals(3, playlist.getCurrentIndex());
        // At track 3 a manual next stays at 3, while an automatic next runs off the end to -1.
        playlist.next(AdvanceMode.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneAndAll() {
        playlist.setCurrentIndex(3);
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK replays track 3 on an automatic next, yet previous still steps back to 2.
        playlist.next(AdvanceMode.AUTOMATIC);
        assertEquals(3, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(3);
        // ALL_TRACKS wraps in both directions: 3 goes to 0 forward, and 0 goes to 3 backward.
        playlist.next(AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleOrderPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist shuffled = new PlaylistBuilder(Host.app()).setId(ID).setResources(Host.app(), R.array.Audio102050_track_files,
                R.array.Audio102050_track_titles, R.array.Audio102050_track_descriptions,
                R.array.Audio102050_track_types).setPlayOrder(PlayOrder.SHUFFLE).build();
        shuffled.setCurrentIndex(2);
        Set<Integer> played = new HashSet<Integer>();
        played.add(shuffled.getCurrentIndex());
        // Three next calls from index 2 visit all four tracks once, so the set ends with 4
        // entries.
        for (int i = 1; i < shuffled.size(); i++) {
            shuffled.next(AdvanceMode.MANUAL);
            played.add(shuffled.getCurrentIndex());
        }
        assertEquals(4, played.size());
        int last = shuffled.getCurrentIndex();
        // At the end of the shuffled order a manual next keeps the same index.
        shuffled.next(AdvanceMode.MANUAL);
        assertEquals(last, shuffled.getCurrentIndex());
        // Three previous calls retrace the order back to the starting index 2.
        for (int i = 1; i < shuffled.size(); i++) {
            shuffled.previous();
        }
        assertEquals(2, shuffled.getCurrentIndex());
    }

    @Test
    public void samePlaylistAndSameItem() {
        Playlist other = build(ID);
        assertTrue(playlist.matches(other));
        // A playlist rebuilt with the same id and tracks matches; one with a different id does
        // not.
        assertFalse(playlist.matches(build("Audio102053/playlist_548378_495624_102053")));

        AudioItem item = playlist.getItem(1);
        AudioItem renamed = new AudioItem(item.getUri(), "Other", item.getDescription(), item.getTrackType());
        assertTrue(AudioItem.isSameTrack(item, other.getItem(1)));
        assertFalse(AudioItem.isSameTrack(item, AudioItem.empty()));
        // After a title change indexOf no longer finds the item, while indexOfUri still finds it
        // at 1.
        assertEquals(-1, playlist.indexOf(renamed));
        assertEquals(1, playlist.indexOfUri(renamed.getUri()));
    }

    @Test
    public void formatsTimes() {
        // A negative time shows 0:00; 65999 ms drops the fraction to give 1:05; 3723000 ms is 1 h
        // 2 min 3 s, shown with an hour field.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
