/*
 * Generic over the service type, so a client gets the service back from serviceRef.get() without a
 * cast.
 */
package com.dravabex.rayvannymusic;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed to local clients by onBind; they reach the service through serviceRef. The reference is
 * weak, so a binder still held elsewhere does not keep a destroyed service alive, and get() may
 * return null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
