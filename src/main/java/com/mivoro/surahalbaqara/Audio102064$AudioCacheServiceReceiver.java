/*
 * A broadcast receiver whose onReceive ignores every intent it gets; it keeps a reference to an
 * Audio102064.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102064$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio102064 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
