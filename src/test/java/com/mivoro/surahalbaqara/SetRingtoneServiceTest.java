/*
 * Starts SetRingtoneService with the three extras a screen sends, for a packaged track that does
 * not exist, and checks that the last broadcast is ERROR and that no alarm sound was stored.
 */
package com.mivoro.surahalbaqara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The ringtone service as a screen starts it: an item of the screen's playlist, its folder and the sound type. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    @Test
    public void aTrackThatCannotBeReadIsAnError() {
        Host.install();
        // The item names an asset file that is not there, so reading it must fail.
        Host.app().startService(new Intent(Host.app(), SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("missing.ogg", "Missing", "", TrackType.ASSET))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio102053")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
        Host.runStartedServices();

        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        // Only the last broadcast sent is checked, so any earlier ones do not matter here.
        assertEquals(SetRingtoneService.ERROR, sent.get(sent.size() - 1).getAction());
        // No default alarm uri may have been written after the failure.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_ALARM));
    }
}
