/*
 * Connects the Audio102064 player to its AudioCacheService. On connect it unwraps the service from
 * the ServiceBinder, marks it bound and switches it to the player's own cache file. On disconnect
 * it clears both the flag and the reference.
 */
package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6
    implements ServiceConnection
{

    final Audio102064 player;

    CacheServiceConnection6(Audio102064 audioplayer)
    {
        player = audioplayer;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The cast expects a ServiceBinder that wraps an AudioCacheService; any other binder
        // throws ClassCastException.
        player.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        player.cacheServiceBound = true;
        // This call goes through the field just assigned, so it must stay after the assignment.
        player.cacheService.switchCache("Audio102064_cache.dat");
        Audio102064 audioplayer2 = player;
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        // The flag is cleared first, then the service reference is dropped.
        player.cacheServiceBound = false;
        player.cacheService = null;
        Audio102064 audioplayer1 = player;
    }
}
