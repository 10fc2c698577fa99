package com.mivoro.surahalbaqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.AsyncTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** The track info tasks as a screen runs them: a live stream's 7.html, and a packaged track's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String FOLDER = "Audio102050/playlist_548378_495624_102050/";
    private StatusPageServer server;
    private LoadedTrack loaded;
    private String errorUri;
    private int errorCode;
    private TrackInfo info;

    /** Records what a screen's LoadCallback is told. */
    private final LoadCallback callback = new LoadCallback() {
        @Override
        public void onLoaded(LoadedTrack loadedTrack) {
            loaded = loadedTrack;
        }

        @Override
        public void onError(String uri, int code) {
            errorUri = uri;
            errorCode = code;
        }
    };

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    private String streamUri() {
        return "http://127.0.0.1:" + server.getPort() + "/stream";
    }

    /** Waits for the worker, then lets the main looper deliver the result. */
    private static void run(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        Host.idle();
    }

    @Test
    public void streamStatusFromTheHostsSevenHtml() throws Exception {
        server = new StatusPageServer(0, "Song, with a comma", 3, 1, 5, 32, 2, 128);
        run(new HtmlFetchTask(callback).execute(streamUri()));
        assertEquals(0, errorCode);
        assertEquals("Song, with a comma", loaded.getSongTitle());
        assertEquals(3, loaded.getCurrentListeners());
        assertEquals(1, loaded.getStatus());
        assertEquals(2, loaded.getUniqueListeners());
        assertEquals(128, loaded.getBitrate());
    }

    @Test
    public void failedFetchReportsTheUriThenStillEndsWithAResult() throws Exception {
        server = new StatusPageServer(0, "Not a status page");
        run(new HtmlFetchTask(callback).execute(streamUri()));
        assertEquals(streamUri(), errorUri);
        assertEquals(HtmlFetchTask.ERROR_NOT_STATUS, errorCode);
        assertSame(LoadedTrack.empty(), loaded);

        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closed + "/stream";
        loaded = null;
        run(new HtmlFetchTask(callback).execute(unreachable));
        assertEquals(unreachable, errorUri);
        assertEquals(HtmlFetchTask.ERROR_UNREACHABLE, errorCode);
        assertSame(LoadedTrack.empty(), loaded);
    }

    @Test
    public void packagedTrackTags() throws Exception {
        Host.tagAsset(FOLDER + "tone1.ogg", "Reciter", "Tones", "2024");
        run(new AssetFetchTask(result -> info = result).execute(Host.app().getAssets().openFd(FOLDER + "tone1.ogg")));
        assertEquals("Reciter", info.getArtist());
        assertEquals("Tones", info.getAlbum());
        assertEquals("2024", info.getYear());

        run(new AssetFetchTask(result -> info = result).execute(Host.app().getAssets().openFd(FOLDER + "tone2.ogg")));
        assertEquals("", info.getArtist());
        assertEquals("", info.getYear());
    }
}
