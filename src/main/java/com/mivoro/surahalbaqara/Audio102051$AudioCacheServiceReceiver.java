package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds an activity reference but does nothing with any cache service broadcast.
 */
public class Audio102051$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio102051 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache service broadcasts need no handling here.
	}
}
