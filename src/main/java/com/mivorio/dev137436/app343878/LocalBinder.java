package com.mivorio.dev137436.app343878;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client of this process the service itself. The reference is weak, so a binder
 * kept by a client does not keep a destroyed service.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
