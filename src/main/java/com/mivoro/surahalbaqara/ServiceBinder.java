package com.mivoro.surahalbaqara;

import android.app.Service;
import android.os.Binder;

/**
 * The binder AudioService and AudioCacheService hand to their clients. The service runs in the
 * app's own process, so a client casts getService() to the service's class and calls it directly.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
