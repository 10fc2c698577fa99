/*
 * Connection callbacks that give Audio102062 its cache service and switch that service to
 * Audio102062's cache file.
 */
package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5 implements ServiceConnection
{
    final Audio102062 activity;
    
    CacheServiceConnection5(final Audio102062 activity) {
        this.activity = activity;
    }
    
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // Both casts assume the binder is a ServiceBinder holding an AudioCacheService; anything
        // else throws ClassCastException.
        this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        this.activity.cacheServiceBound = true;
        // Done on each connect, so after any rebind the service works on this activity's file.
        this.activity.audioCacheService.switchCache("Audio102062_cache.dat");
    }
    
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.activity.cacheServiceBound = false;
        // The flag is cleared, then the service reference.
        this.activity.audioCacheService = null;
    }
}
