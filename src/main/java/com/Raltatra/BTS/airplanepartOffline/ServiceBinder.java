package com.Raltatra.BTS.airplanepartOffline;

/**
 * The binder a local service of type T returns from onBind. Clients read the service back
 * through serviceRef.
 */
public class ServiceBinder<T> extends LocalBinder {

    public ServiceBinder(T service) {
        super(service);
    }
}
