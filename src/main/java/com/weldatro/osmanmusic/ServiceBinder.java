package com.weldatro.osmanmusic;

import android.os.Binder;

/**
 * Hands a bound caller the service itself.
 *
 * @param <T> service type
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    /** @param service the service being bound */
    public ServiceBinder(T service) {
        this.service = service;
    }

    /** @return the service */
    public T getService() {
        return service;
    }
}
