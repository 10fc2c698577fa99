package com.mivoro.surahalbaqara;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an audio cache map that AudioCacheSaver wrote, in a background thread, and broadcasts
 * LOADED with the map, or ERROR, each with the file's name. A file not written yet loads as an
 * empty map, so a screen's first cache starts out blank.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        AudioCacheMap cache = new AudioCacheMap();
        File file = getFileStreamPath(filename);
        if (file.exists()) {
            Parcel parcel = Parcel.obtain();
            try {
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (IOException | RuntimeException e) {
                // unreadable or not a saved map
                result = "ERROR";
            } finally {
                parcel.recycle();
            }
        }
        Intent broadcast = new Intent("com.mivoro.surahalbaqara.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        sendBroadcast(broadcast);
    }
}
