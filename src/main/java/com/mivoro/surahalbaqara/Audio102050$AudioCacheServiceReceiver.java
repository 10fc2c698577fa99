/*
 * A broadcast receiver that keeps a reference to the list activity but does nothing with any
 * broadcast it receives.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102050$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio102050 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here
	}
}
