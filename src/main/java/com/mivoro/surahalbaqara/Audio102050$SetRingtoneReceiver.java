/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity, which
 * registers it in onStart and unregisters it in onStop; neither outcome changes anything, so
 * setting a sound gives no feedback here.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102050$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio102050 activity;
    
    public Audio102050$SetRingtoneReceiver(Audio102050 activity) {
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Both outcomes are currently ignored
		if (!"com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivoro.surahalbaqara.SetRingtoneService.ERROR".equals(action);
		}
	}
}
