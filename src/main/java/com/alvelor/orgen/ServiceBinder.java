package com.alvelor.orgen;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service, without keeping the service alive. */
class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
