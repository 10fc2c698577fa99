/*
 * Binds the activity to the audio cache service. On connect it takes the service from the binder,
 * marks it bound and switches it to the cache file named here. On disconnect it clears both
 * fields.
 */
package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection2 implements ServiceConnection {
	AltCacheServiceConnection2(Audio102066 activity) {
		this.activity = activity;
	}

	public final void onServiceConnected(final ComponentName className,
			final IBinder service) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.serviceBound = true;
		// Must come after the assignment above, because the switch is called through the field
		// that the assignment fills.
		activity.audioCacheService.switchCache("Audio102066_cache.dat");
	}

	public final void onServiceDisconnected(final ComponentName componentname) {
		activity.serviceBound = false;
		activity.audioCacheService = null;
	}

	final Audio102066 activity;
}
