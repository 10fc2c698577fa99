package com.mivoro.surahalbaqara;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page, 7.html on the stream's host and port, and parses
 * it into a LoadedTrack for the LoadCallback. Executed with the stream's URI.
 */
final class HtmlFetchTask extends TrackInfoTask<String, LoadedTrack> {
    /** The URI gives no status page: not a URL, or the server answered with an error. */
    static final int ERROR_NO_PAGE = -1;
    /** The server could not be reached or read; a later try may work. */
    static final int ERROR_UNREACHABLE = -2;
    /** The page is not a 7.html status line. */
    static final int ERROR_NOT_STATUS = -3;

    private final LoadCallback callback;
    private String uri;
    private int error;

    HtmlFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadedTrack doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // Shoutcast serves its status pages only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return new LoadedTrack(read(connection.getInputStream()));
            }
            error = ERROR_NO_PAGE;
        } catch (MalformedURLException e) {
            error = ERROR_NO_PAGE;
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
        } catch (IllegalArgumentException e) {
            error = ERROR_NOT_STATUS;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return LoadedTrack.empty();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("ISO-8859-1");
        }
    }

    /** An error still ends with a result, so the screen closes its progress dialog. */
    @Override
    protected void onPostExecute(LoadedTrack loadedTrack) {
        if (error != 0) {
            callback.onError(uri, error);
        }
        callback.onLoaded(loadedTrack);
    }
}
