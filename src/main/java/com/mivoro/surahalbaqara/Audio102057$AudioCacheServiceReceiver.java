/*
 * Broadcast receiver that holds a reference to an Audio102057 activity, and its onReceive takes no
 * action on any intent it receives.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102057$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio102057 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
