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
        player.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        player.cacheServiceBound = true;
        // Right after binding, the service is switched to this screen's own cache file.
        player.cacheService.switchCache("Audio102064_cache.dat");
        Audio102064 audioplayer2 = player;
        Audio102064.access$4800();
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        // Only the flag is cleared; cacheService keeps its reference for the calls that follow.
        player.cacheServiceBound = false;
        Audio102064.access$7800(player);
        Audio102064 audioplayer1 = player;
        Audio102064.access$4800();
    }
}
