/*
 * Generic Binder that keeps the service that made it. A client bound in the same process calls
 * getService to use that service directly.
 */
package com.ZalbeRel.music;

import android.os.Binder;

/**
 * Binder that hands a bound client the service it belongs to.
 *
 * @param <T> the service's type
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /** The service this binder was made by. */
    public T getService() {
        return service;
    }
}
