/*
 * Hooks Audio102058 to the cache service. On connect it stores the service, marks it bound and
 * switches the service to the "Audio102058_cache.dat" file, which needs cacheService set first. On
 * disconnect it clears cacheBound and playerLoader.
 */
package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
    final Audio102058 activity;

    CacheServiceConnection2(Audio102058 audio) {
        this.activity = audio;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.cacheBound = true;
        this.activity.cacheService.switchCache("Audio102058_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName name) {
        this.activity.cacheBound = false;
        this.activity.playerLoader = null;
    }
}
