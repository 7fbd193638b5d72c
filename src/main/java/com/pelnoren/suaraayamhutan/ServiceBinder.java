package com.pelnoren.suaraayamhutan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. It only holds a weak
 * reference to its service, so get() may return null.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
