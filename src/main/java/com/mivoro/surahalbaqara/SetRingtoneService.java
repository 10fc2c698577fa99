/*
 * Handles one request at a time on the IntentService worker thread: it reads the item, folder and
 * type extras, builds the media store row, opens the source, inserts the row, copies the bytes,
 * then sets the default sound. Any IOException, from the open, the insert or the copy, ends in the
 * ERROR broadcast, and RINGTONE_SET is sent only after setActualDefaultRingtoneUri returns.
 */
package com.mivoro.surahalbaqara;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound, in a background thread: the
 * track's file is copied to the matching folder of external storage, registered with the media
 * store, and set through RingtoneManager. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The three extra keys carry the AudioItem parcelable, the asset folder, and a RingtoneManager
     * TYPE_ constant.
     */
    public static final String AUDIO_ITEM = "com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_TYPE";
    /**
     * These are the result broadcast actions, and each request sends at most one of them.
     */
    public static final String RINGTONE_SET = "com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivoro.surahalbaqara.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means TYPE_RINGTONE, and any type other than alarm or notification also
        // lands in the ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String uri = item.getUri();
        // The file name is what follows the last '/', so "a/b/c.mp3" gives "c.mp3". A uri with no
        // '/' is used whole, because lastIndexOf returns -1.
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        // At most one flag is true; a type that is none of the three named constants sets all
        // three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Since Android 10 the media store places the file and hands out its stream; before, the
        // file is written where its path says.
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (scoped) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // The folder must exist before FileOutputStream opens the file. When it already
            // exists, mkdirs returns false and that result is ignored.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        // An asset is opened under the folder when one is given, so folder "q" and uri "x.mp3"
        // open "q/x.mp3". Anything else is read from its URL. The source opens before the insert,
        // so a source that fails to open adds no row.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri)
                : new URL(uri).openStream()) {
            // Before Android 10 the content URI is picked from the file's path. The row must exist
            // before the copy, because the scoped output stream is opened from its URI.
            Uri sound = getContentResolver().insert(scoped ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (sound == null) {
                throw new IOException("The media store did not take " + name);
            }
            try (OutputStream out = scoped ? getContentResolver().openOutputStream(sound) : new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read may return fewer bytes than the buffer holds, so only n bytes are written
                // each time, until it returns -1.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // Deletes the inserted row after a failed copy, then rethrows so the outer catch
                // sends ERROR.
                getContentResolver().delete(sound, null, null);
                throw e;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            sendBroadcast(new Intent(RINGTONE_SET));
        } catch (IOException e) {
            sendBroadcast(new Intent(ERROR));
        }
    }
}
