/*
 * Binds the player service the way a screen does, records its broadcasts through a receiver on the
 * screens' filter, and drives playback by starting intents with its play and stop actions. bind()
 * reaches the service through the binder Host registered, loads Audio102053's tracks from
 * resources and turns auto-resume off, so each test starts stopped on that playlist. Time passes
 * only through Host.advance, and every track lasts Host.TRACK_MS, so advancing by that amount
 * finishes a track. heard() reduces the recorded intents to short names and clears them, so a test
 * can compare the broadcasts of a single step.
 */
package com.mivoro.surahalbaqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The player as a screen drives it: bound like a screen binds it, started with its actions, heard through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix of the broadcast actions; heard() strips it to get the short name.
     */
    private static final String BROADCAST = "com.mivoro.surahalbaqara.broadcast.";
    /**
     * Shared prefix of the extra keys read from broadcasts and set on play requests.
     */
    private static final String EXTRA = "com.mivoro.surahalbaqara.extra.";

    /**
     * Filled by the receiver on the main looper and emptied by heard(), or directly before a step.
     */
    private final List<Intent> heard = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind() {
        Host.install();
        // Created before binding so that bindService is answered with the real binder and
        // onServiceConnected sets the field.
        Host.service(AudioService.class);
        Host.app().bindService(new Intent("com.mivoro.surahalbaqara.audio.action.START", null, Host.app(), AudioService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service = (AudioService) ((ServiceBinder) binder).getService();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // the filter every screen registers
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(BROADCAST + "POSITION_CHANGED");
        filter.addAction(BROADCAST + "TRACK_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
        // Delivers the connection callback, so service is set before the playlist is handed to it.
        Host.idle();
        playlist = new PlaylistBuilder(Host.app()).setId("Audio102053/playlist_548378_495624_102053")
                .setResources(Host.app(), R.array.Audio102053_track_files, R.array.Audio102053_track_titles,
                        R.array.Audio102053_track_descriptions, R.array.Audio102053_track_types).build();
        service.setPlaylist(playlist);
        service.refresh();
        // With auto-resume off, a replayed track starts at 0 unless a test turns it back on.
        service.setAutoResume(false);
        Host.idle();
    }

    private void send(String action) {
        // Uses the bound instance's class so the intent reaches the same object that Host keeps.
        Host.app().startService(new Intent(action, null, Host.app(), service.getClass()));
        Host.runStartedServices();
    }

    private void play(int index) {
        // The index extra chooses which playlist track the play action starts.
        Host.app().startService(new Intent(service.getPlayAction(), null, Host.app(), service.getClass())
                .putExtra(EXTRA + "TRACK_INDEX", index));
        Host.runStartedServices();
    }

    /** The actions heard since the last call, without the position updates, each state with its name. */
    private List<String> heard() {
        List<String> names = new ArrayList<>();
        for (Intent intent : heard) {
            // Removes the shared prefix; a STATE_CHANGED broadcast is then recorded as its state
            // name, such as "Playing".
            String action = intent.getAction().substring(BROADCAST.length());
            if (action.equals("STATE_CHANGED")) {
                names.add(intent.getStringExtra(EXTRA + "STATE"));
            } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                names.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
            } else if (!action.equals("POSITION_CHANGED")) {
                names.add(action);
            }
        }
        heard.clear();
        return names;
    }

    @Test
    public void autoResumeStartsAStoppedTrackWhereItStoppedUntilReset() {
        play(0);
        Host.advance(1000);
        send(service.getStopAction());
        service.setAutoResume(true);
        // With auto-resume on, replaying track 0 after a stop at 1000 ms resumes there; after
        // setResumePosition(0) it starts from 0.
        play(0);
        assertEquals(1000, service.getPosition());

        send(service.getStopAction());
        service.setResumePosition(0);
        play(0);
        assertEquals(0, service.getPosition());
    }

    @Test
    public void playsARemoteFileByItsUrl() {
        // Track 2 of this playlist plays from a URL, so the service reports streaming while it
        // plays.
        play(2);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsAnError() {
        // A one-track playlist naming an asset that does not exist, so opening the track fails.
        service.setPlaylist(new PlaylistBuilder(Host.app()).setId("Audio102053")
                .addTracks(new String[] {"missing.ogg"}, new String[] {"Missing"}, new String[] {""}, new String[] {"asset"})
                .build());
        heard.clear();
        play(0);
        // The last broadcast is ERROR with a message, and the service ends Stopped.
        assertEquals("ERROR", heard.get(heard.size() - 1).getAction().substring(BROADCAST.length()));
        assertNotNull(heard.get(heard.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(PlayerState.Stopped, service.getState());
    }

    @Test
    public void aFinishedTrackAdvancesByTheRepeatMode() {
        play(2);
        // One track's length finishes track 2; with the default repeat mode the playlist moves to
        // 3 and keeps playing.
        Host.advance(Host.TRACK_MS);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        heard();
        // Under ONE_TRACK the finished track 3 restarts: its text, TRACK_CHANGED, then Preparing
        // and Playing.
        Host.advance(Host.TRACK_MS);
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals(List.of("Live stream", "TRACK_CHANGED", "Preparing", "Playing"), heard());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS the end of track 3 wraps to index 0.
        Host.advance(Host.TRACK_MS);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(RepeatMode.OFF);
        play(3);
        heard();
        // With repeat off, finishing track 3 clears the now-playing text to "" and stops, leaving
        // index -1 and the service idle.
        Host.advance(Host.TRACK_MS);
        assertEquals(List.of("", "Stopped"), heard());
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(service.isIdle());
    }
}
