package com.velrovan.preikanankiri;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the local services: a bound client gets the service object through serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
