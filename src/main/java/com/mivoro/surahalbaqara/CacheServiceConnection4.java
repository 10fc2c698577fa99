/*
 * Connects Audio102061 to the audio cache service. On connect it stores the service and the
 * connected flag, then switches the service to the cache file named for Audio102061; on disconnect
 * it clears both.
 */
package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
    final Audio102061 activity;

    CacheServiceConnection4(Audio102061 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.cacheServiceConnected = true;
        // switchCache is called after the field is assigned, so the stored reference is already in
        // place when the cache file changes.
        this.activity.audioCacheService.switchCache("Audio102061_cache.dat");
        Audio102061 owner = this.activity;
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.cacheServiceConnected = false;
        this.activity.audioCacheService = null;
        Audio102061 owner = this.activity;
    }
}
