/*
 * Receives the ringtone service's success and error broadcasts for the list screen and takes no
 * action on either. The activity registers it in onStart and unregisters it in onStop.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102053$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio102053 activity;

	public Audio102053$SetRingtoneReceiver(Audio102053 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Neither result needs handling on this screen
		if ("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET".equals(action)) {
			
		} else if ("com.mivoro.surahalbaqara.SetRingtoneService.ERROR".equals(action)) {
			
		}
	}
}
