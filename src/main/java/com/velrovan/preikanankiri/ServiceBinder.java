/*
 * Hands a local service to its bound clients through a weak reference.
 */
package com.velrovan.preikanankiri;

import java.lang.ref.WeakReference;

/** The binder of a local service: hands the bound client the service object itself. */
public class ServiceBinder<T> extends android.os.Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		// Weak, so the binder does not keep the service alive; get() returns null once the service
		// has been collected.
		serviceRef = new WeakReference<T>(service);
	}
}
