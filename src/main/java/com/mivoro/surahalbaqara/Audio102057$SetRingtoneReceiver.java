/*
 * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, which the activity
 * registers it for in onStart and unregisters in onStop. onReceive only reads the action and
 * changes no activity or view state.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102057$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio102057 activity;

    public Audio102057$SetRingtoneReceiver(Audio102057 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if (!"com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivoro.surahalbaqara.SetRingtoneService.ERROR".equals(action);
        }
    }
}
