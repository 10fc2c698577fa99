package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to AudioCacheService for Audio102057.
 */
final class CacheConnection implements ServiceConnection {
    final Audio102057 activity;

    CacheConnection(Audio102057 audio) {
        this.activity = audio;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.playerReady = true;
        // Selects this activity's own cache file right after binding, before any cache lookups.
        this.activity.audioCacheService.switchCache("Audio102057_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName name) {
        // On disconnect the ready flag and the expand task are cleared; audioCacheService keeps
        // its reference.
        this.activity.playerReady = false;
        this.activity.expandTask = null;
    }
}
