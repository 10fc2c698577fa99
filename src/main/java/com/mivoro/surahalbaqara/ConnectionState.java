package com.mivoro.surahalbaqara;

import android.os.Environment;

/**
 * Whether the external storage that holds the audio cache is connected. Cached files can be read
 * while it is mounted, even read-only; new downloads need it writable.
 */
public final class ConnectionState {

    private ConnectionState() {
    }

    /** True while external storage is mounted, so cached files can be read. */
    public static boolean isConnected() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** True while external storage is mounted writable, so queued tracks can be downloaded. */
    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
