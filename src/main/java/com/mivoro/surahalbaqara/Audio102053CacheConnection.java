/*
 * Binding callbacks for the cache service. On connect it stores the AudioCacheService taken from
 * the ServiceBinder, marks it bound and calls switchCache with Audio102053_cache.dat; on
 * disconnect it clears both fields.
 */
package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio102053CacheConnection
    implements ServiceConnection
{
    final Audio102053 audio;

    Audio102053CacheConnection(Audio102053 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, otherwise the
        // casts throw ClassCastException.
        audio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        audio.audioCacheBound = true;
        audio.audioCacheService.switchCache("Audio102053_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // The bound flag is cleared before the service reference is dropped.
        audio.audioCacheBound = false;
        audio.audioCacheService = null;
    }
}
