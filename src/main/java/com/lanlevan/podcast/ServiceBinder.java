/*
 * Only a weak reference is held, so the binder does not keep the service alive. Callers check
 * serviceRef.get() for null before each use.
 */
package com.lanlevan.podcast;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to the screens that bind them, so a
 * screen in the same process can call the service directly. The service is held weakly, because a
 * client may keep the binder after the service has been destroyed; serviceRef.get() is then null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
