package com.draderen.michaellearnstorockofflinealbums;

import android.os.Binder;

/**
 * Hands a bound service back to clients in the same process.
 */
public class LocalBinder<S> extends Binder {
    private final S service;

    public LocalBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
