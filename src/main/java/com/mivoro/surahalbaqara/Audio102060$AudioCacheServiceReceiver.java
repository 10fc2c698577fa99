/*
 * Receives the audio cache service's broadcasts for an Audio102060 screen and does nothing with
 * any of them.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102060$AudioCacheServiceReceiver extends BroadcastReceiver {
	 Audio102060 activity;
    
    @Override
	public void onReceive(Context context, Intent intent) {
		//Cache broadcasts need no handling here.
    }
}
