package net.ixlerel.dev423122.app651274;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service hands its clients: it holds the service weakly. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(final T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
