package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts. It takes no action on any of them.
 */
public class Audio102053$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio102053 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling on this screen
	}
	
}
