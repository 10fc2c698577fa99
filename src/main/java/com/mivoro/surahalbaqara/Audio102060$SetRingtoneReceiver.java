/*
 * Receives the two ringtone-service broadcasts for the list activity it is built with; both
 * actions are matched, but neither changes any state.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102060$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio102060 activity;

	public Audio102060$SetRingtoneReceiver(Audio102060 activity) {
		this.activity = activity;
	}
	

    @Override
    public void onReceive(Context context, Intent intent) {

        // getAction can return null; calling equals on the constants keeps a null action from
        // throwing.
        String action = intent.getAction();
        
        //Neither result is reported to the user.
        if ("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.mivoro.surahalbaqara.SetRingtoneService.ERROR".equals(action)) {
        }
	}
}
