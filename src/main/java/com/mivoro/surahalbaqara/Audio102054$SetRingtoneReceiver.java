/*
 * Listens for SetRingtoneService's success and error broadcasts and takes no action on either; the
 * activity registers it in onStart and unregisters it in onStop.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102054$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio102054 activity;

    public Audio102054$SetRingtoneReceiver(final Audio102054 activity) {
        super();
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // No action needed.
        } else if ("com.mivoro.surahalbaqara.SetRingtoneService.ERROR".equals(action)) {
            // No action needed.
        }
    }
}
