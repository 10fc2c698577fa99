package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService; neither action gets a
 * visible response here.
 */
public class Audio102063$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio102063 activity;
	
	public Audio102063$SetRingtoneReceiver(Audio102063 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing is done when the ringtone is set.
		} else if ("com.mivoro.surahalbaqara.SetRingtoneService.ERROR".equals(action)) {
			// Errors setting the ringtone are not shown.
		}
	}
}
