package com.mivoro.surahalbaqara;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map to a file of the app's own, in a background thread, and broadcasts
 * SAVED or ERROR with the file's name. The file holds the map as it travels in an intent.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        Intent broadcast = new Intent("com.mivoro.surahalbaqara.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
