/*
 * Receiver that the audio activity registers in onStart and unregisters in onStop for the ringtone
 * service's broadcasts. It keeps the activity it was built with and compares each incoming action
 * with the success and error action names.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102064$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio102064 activity;

    public Audio102064$SetRingtoneReceiver(Audio102064 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.mivoro.surahalbaqara.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
