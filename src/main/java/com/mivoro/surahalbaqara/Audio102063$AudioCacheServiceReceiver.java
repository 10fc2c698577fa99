/*
 * Broadcast receiver whose onReceive copies its activity field into a local and takes no other
 * action.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102063$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio102063 activity;
	   
	@Override
	public void onReceive(Context context, Intent intent) {
		Audio102063 currentActivity = activity;
	}
}
