/*
 * Returns the very object given to the constructor, which works only for clients in the service's
 * own process.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; clients get the service back from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
