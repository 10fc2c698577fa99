/*
 * Each start intent is handled on the IntentService worker thread, one at a time: onHandleIntent
 * reads the source URI and target path from the intent, streams the body into a sibling .part file
 * and renames it into place. currentUri and cancelRequested are the only state shared between
 * threads. onStartCommand reads them on the main thread to flag a cancel for the download now
 * running, and the copy loop polls the flag between reads.
 */
package com.mivoro.surahalbaqara;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads one file a request, in a background thread, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The file is written under a temporary name and renamed when
 * complete, so a file at TO_PATH is always whole.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.mivoro.surahalbaqara.FileDownloader.action.CANCEL";

    /** Shared with onStartCommand(), which runs on the main thread. */
    private volatile String currentUri;
    private volatile boolean cancelRequested;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Seen here, before the intent is queued, so CANCEL reaches the download that is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
                && intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI).equals(currentUri))
            cancelRequested = true;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL intent is queued like any other once onStartCommand has seen it, so it reaches
        // here afterwards and must do nothing.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File file = new File(path);
        currentUri = uri;
        // Clears a flag left over from a download that was cancelled earlier; otherwise this
        // download would stop before its first read.
        cancelRequested = false;
        sendBroadcast(broadcastIntent("DOWNLOADING", uri, path));
        // Without OVERWRITE an existing file is kept, and counts as downloaded.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            downloaded(intent, uri, path);
            return;
        }
        // Bytes go to path + ".part" so that a half-written download never sits at the target
        // path.
        File part = new File(path + ".part");
        try {
            URLConnection connection = new URL(uri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Any status outside 200–299 fails, e.g. 404 gives 4 and an "HTTP 404" error
                // broadcast.
                if (code / 100 != 2)
                    throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the bare MIME type is compared, lowercased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg" before the lookup in the list.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type);
            InputStream in = connection.getInputStream();
            OutputStream out;
            try {
                // If the output file cannot be opened, the open input stream is closed before the
                // error propagates to the catch below.
                out = new FileOutputStream(part);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel stops the copy within one
                // 8192-byte buffer.
                while (!cancelRequested && (count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
                in.close();
            }
            // A cancelled download drops its partial file and broadcasts CANCELLED with no path.
            if (cancelRequested) {
                part.delete();
                sendBroadcast(broadcastIntent("CANCELLED", uri, null));
            } else if (part.renameTo(file))
                downloaded(intent, uri, path);
            else
                throw new IOException("Cannot write " + path);
        } catch (IOException e) {
            // Reached on network, type, HTTP or rename failure. The .part file is removed and
            // ERROR carries the exception message.
            part.delete();
            Intent error = broadcastIntent("ERROR", uri, null);
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
            sendBroadcast(error);
        } finally {
            // Cleared on every exit, so a CANCEL that arrives afterwards for this URI matches
            // nothing.
            currentUri = null;
        }
    }

    private void downloaded(Intent request, String uri, String path) {
        Intent intent = broadcastIntent("DOWNLOADED", uri, path);
        // Echoes the request's AUTOPLAY flag, false when absent, so the receiver knows whether to
        // play the finished file.
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name, String uri, String path) {
        // The action is the fixed prefix plus the status name, e.g. "...broadcast.DOWNLOADED".
        Intent intent = new Intent("com.mivoro.surahalbaqara.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        if (path != null)
            intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        return intent;
    }
}
