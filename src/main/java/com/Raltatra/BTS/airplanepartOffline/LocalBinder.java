package com.Raltatra.BTS.airplanepartOffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's local services return from onBind. Clients in the same process read
 * the service back through serviceRef.
 */
public class LocalBinder extends Binder {
    public final WeakReference<Object> serviceRef;

    public LocalBinder(Object service) {
        serviceRef = new WeakReference<Object>(service);
    }
}
