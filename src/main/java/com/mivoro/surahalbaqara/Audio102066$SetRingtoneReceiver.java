/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity, which
 * registers it in onStart; onReceive compares the action with both names and changes no state.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102066$SetRingtoneReceiver extends BroadcastReceiver {

final Audio102066 activity;

public Audio102066$SetRingtoneReceiver(Audio102066 activity) {
	this.activity = activity;
}

@Override
public void onReceive(Context context, Intent intent){
	String action = intent.getAction();
	
	if (!"com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET".equals(action)) {
		"com.mivoro.surahalbaqara.SetRingtoneService.ERROR".equals(action);
	}
}
}
