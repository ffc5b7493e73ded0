package com.elnovan.montreal;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to a bound activity. Its reference may
 * yield null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a binder still held by a client does not keep the service alive. Callers must check
     * get() for null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
