/*
 * Binder that hands the bound service object itself to a client in the same process, as the
 * service test checks with assertSame.
 */
package com.dranelix.LaguSenoritaMp3Offline;

import android.os.Binder;

public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
