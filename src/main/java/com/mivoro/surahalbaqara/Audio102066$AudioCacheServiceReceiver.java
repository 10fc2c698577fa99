/*
 * Holds an activity reference for cache-service broadcasts; onReceive reads that reference into a
 * local and does nothing else.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102066$AudioCacheServiceReceiver extends BroadcastReceiver {

Audio102066 activity;

@Override
public void onReceive(Context context, Intent intent){
	Audio102066 localActivity = activity;
}
}
