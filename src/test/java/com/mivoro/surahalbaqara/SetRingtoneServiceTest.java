package com.mivoro.surahalbaqara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.List;

/** The ringtone service as a screen starts it: an item of the screen's playlist, its folder and the sound type. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    @Test
    public void setsEachTypeFromACopyOfTheTrack() throws Exception {
        Host.install();
        Playlist playlist = new PlaylistBuilder(Host.app()).setId("Audio102053/playlist_548378_495624_102053")
                .setResources(Host.app(), R.array.Audio102053_track_files, R.array.Audio102053_track_titles,
                        R.array.Audio102053_track_descriptions, R.array.Audio102053_track_types).build();
        byte[] tone;
        try (InputStream in = Host.app().getAssets().open(playlist.getFolder() + "/tone2.ogg")) {
            tone = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            Host.app().startService(new Intent(Host.app(), SetRingtoneService.class)
                    .putExtra(SetRingtoneService.AUDIO_ITEM, playlist.getItem(1))
                    .putExtra(SetRingtoneService.AUDIO_FOLDER, playlist.getFolder())
                    .putExtra(SetRingtoneService.RINGTONE_TYPE, types[i]));
            Host.runStartedServices();

            List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
            assertEquals(SetRingtoneService.RINGTONE_SET, sent.get(sent.size() - 1).getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), types[i]);
            try (InputStream in = Host.app().getContentResolver().openInputStream(sound)) {
                assertArrayEquals(tone, in.readAllBytes());
            }
            try (Cursor row = Host.app().getContentResolver().query(sound, null, null, null, null)) {
                row.moveToFirst();
                assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flags[i])));
                assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)).contains("/" + folders[i] + "/"));
            }
        }
    }

    @Test
    public void aTrackThatCannotBeReadIsAnError() {
        Host.install();
        Host.app().startService(new Intent(Host.app(), SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("missing.ogg", "Missing", "", TrackType.ASSET))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio102053")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
        Host.runStartedServices();

        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        assertEquals(SetRingtoneService.ERROR, sent.get(sent.size() - 1).getAction());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_ALARM));
    }
}
