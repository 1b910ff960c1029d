package com.fennorex.chilatalilbriki;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services: clients take the service instance from it.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        // The reference is weak, so a client holding the binder doesn't keep the service alive;
        // get() may return null.
        serviceReference = new WeakReference<T>(service);
    }
}
