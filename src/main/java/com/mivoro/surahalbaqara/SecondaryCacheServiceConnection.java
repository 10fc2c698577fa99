/*
 * Binds Audio102051 to the audio cache service and switches the service to that screen's own cache
 * file.
 */
package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondaryCacheServiceConnection implements ServiceConnection {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder)service;
        activity.cacheService = (AudioCacheService)binder.getService();
        activity.serviceRunning = true;
        activity.cacheService.switchCache("Audio102051_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Disconnect clears serviceRunning and playlistLoader. Unlike the Audio102050 connection,
        // it leaves cacheService assigned.
        activity.serviceRunning = false;
        activity.playlistLoader = null;
    }

    SecondaryCacheServiceConnection(Audio102051 activity) {
        this.activity = activity;
    }

    final Audio102051 activity;
}
