/*
 * Binds the Audio102050 screen to the audio cache service. On connect it stores the service, marks
 * it ready and switches it to that screen's cache file. On disconnect it drops both.
 */
package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PrimaryCacheServiceConnection implements ServiceConnection {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder)service;
        activity.audioCacheService = (AudioCacheService)binder.getService();
        activity.serviceReady = true;
        activity.audioCacheService.switchCache("Audio102050_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Nulling the reference makes the null check in PrimaryCacheStateTask skip all work until
        // the service reconnects.
        activity.serviceReady = false;
        activity.audioCacheService = null;
    }

    PrimaryCacheServiceConnection(Audio102050 activity) {
        this.activity = activity;
    }

    final Audio102050 activity;
}
