/*
 * Binding callbacks that hand the cache service to Audio102063 and point it at that activity's own
 * cache file.
 */
package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection22 implements ServiceConnection
{
    final Audio102063 activity;
    
    CacheServiceConnection22(final Audio102063 activity) {
        this.activity = activity;
    }
    
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // The binder must be a ServiceBinder wrapping an AudioCacheService, or these casts throw.
        this.activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        this.activity.cacheServiceBound = true;
        // The file is switched on every connect, so a rebound service always uses this activity's
        // cache.
        this.activity.cacheService.switchCache("Audio102063_cache.dat");
    }
    
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.activity.cacheServiceBound = false;
        // The flag is cleared, then the service reference.
        this.activity.cacheService = null;
    }
}
