/*
 * Binds the activity to the audio cache service. On connect it stores the service from the binder,
 * sets cacheBound and switches the service to the cache file named here. On disconnect it clears
 * the flag and the field.
 */
package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7 implements ServiceConnection {
	CacheServiceConnection7(Audio102065 activity) {
		this.activity = activity;
	}

	public final void onServiceConnected(final ComponentName className,
			final IBinder service) {
		activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheBound = true;
		// Depends on cacheService having just been assigned, so it stays after that line.
		activity.cacheService.switchCache("Audio102065_cache.dat");
	}

	public final void onServiceDisconnected(final ComponentName componentname) {
		activity.cacheBound = false;
		activity.cacheService = null;
	}

	final Audio102065 activity;
}
