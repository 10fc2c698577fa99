package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/// <summary>
/// Service connection for the AudioCacheService. On connect it stores the
/// cache service reference, marks it as bound and switches the active cache
/// file to this activity's dedicated cache.
/// </summary>
final class AltCacheServiceConnection implements ServiceConnection {
    final Audio102060 audioActivity;

    AltCacheServiceConnection(Audio102060 audioActivity) {
        this.audioActivity = audioActivity;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Same ServiceBinder cast as the playback connection; another binder type throws here.
        audioActivity.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        audioActivity.pendingRestore = true;
        // This activity class uses its own cache file name, separate from Audio102059's.
        audioActivity.cacheService.switchCache("Audio102060_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName name) {
        // The flag is cleared before the disconnect handler runs.
        audioActivity.pendingRestore = false;
        Audio102060.clearLoadTask(audioActivity);
    }
}
