/*
 * Runs HtmlFetchTask against a local StatusPageServer and against a port with no listener,
 * recording what the LoadCallback receives in fields. run blocks on the task and then idles the
 * main looper, so onLoaded or onError has been called before the asserts. Any server started is
 * closed after each test.
 */
package com.mivoro.surahalbaqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.AsyncTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** The live stream's status fetch as a screen runs it: a title with a comma in it, and a host that does not answer. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private StatusPageServer server;
    private LoadedTrack loaded;
    private String errorUri;
    /**
     * Stays 0 unless onError runs, which the first test checks.
     */
    private int errorCode;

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
        // get blocks until the background work ends; the callback only runs once the main looper
        // is idled.
        task.get();
        Host.idle();
    }

    @Test
    public void streamStatusFromTheHostsSevenHtml() throws Exception {
        // Port 0 picks a free port, and the comma in the song checks that parsing keeps it in the
        // title.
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
    public void unreachableHostReportsTheUriThenStillEndsWithAResult() throws Exception {
        int closed;
        // Binding and then closing a socket gives a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closed + "/stream";
        run(new HtmlFetchTask(callback).execute(unreachable));
        assertEquals(unreachable, errorUri);
        assertEquals(HtmlFetchTask.ERROR_UNREACHABLE, errorCode);
        // Even after the error, onLoaded gets the same instance that LoadedTrack.empty returns.
        assertSame(LoadedTrack.empty(), loaded);
    }
}
