package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/// <summary>
/// Service connection for the AudioCacheService. On connect it stores the
/// cache service reference, marks it as bound and switches the active cache
/// file to this activity's dedicated cache.
/// </summary>
final class CacheServiceConnection3 implements ServiceConnection {
    final Audio102059 audioActivity;

    CacheServiceConnection3(Audio102059 audioActivity) {
        this.audioActivity = audioActivity;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Same ServiceBinder cast as the playback connection; another binder type throws here.
        audioActivity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        audioActivity.pendingRestore = true;
        // Each activity class names its own cache file, so the two players keep separate cache
        // state.
        audioActivity.audioCacheService.switchCache("Audio102059_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName name) {
        // The flag is cleared before the disconnect handler runs.
        audioActivity.pendingRestore = false;
        Audio102059.clearLoadTask(audioActivity);
    }
}
