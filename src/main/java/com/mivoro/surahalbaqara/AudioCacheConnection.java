/*
 * Links the Audio102054 object to the audio cache service. Connecting stores the service, sets the
 * bound flag and selects that object's cache file. Disconnecting clears the flag and drops the
 * pending task.
 */
package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheConnection
    implements ServiceConnection
{
    final Audio102054 audio;

    AudioCacheConnection(Audio102054 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // A binder that is not a ServiceBinder holding an AudioCacheService throws
        // ClassCastException here.
        audio.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        audio.isBound = true;
        audio.cacheService.switchCache("Audio102054_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // The bound flag is cleared before the pending task is dropped.
        audio.isBound = false;
        audio.pendingTask = null;
    }
}
