/*
 * Receives audio cache broadcasts and ignores each one: onReceive does nothing, and the activity
 * field is never read there.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102054$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio102054 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling here.
    }
}
