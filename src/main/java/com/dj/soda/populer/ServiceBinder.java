/*
 * Gives clients a weak reference to the service, so holding the binder does not keep the service
 * reachable. serviceRef.get() may therefore return null.
 */
package com.dj.soda.populer;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands to its clients: it only gives the service back. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
