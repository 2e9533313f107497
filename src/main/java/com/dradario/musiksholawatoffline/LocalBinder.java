/*
 * A generic Binder that carries a weak reference to its service. Clients call serviceRef.get() and
 * must handle null once the service has been collected.
 */
package com.dradario.musiksholawatoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that AudioService and AudioCacheService return from onBind, so a bound screen can reach
 * the service object itself. The reference is weak, so a binder kept by a client does not keep a
 * destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
