/*
 * Listens for the set-ringtone service's success and error broadcasts for the list activity, which
 * registers it in onStart and unregisters it in onStop.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102051$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio102051 activity;
	
	public Audio102051$SetRingtoneReceiver(final Audio102051 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Both results are currently ignored.
		if ("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivoro.surahalbaqara.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
