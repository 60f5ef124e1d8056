package com.mivorio.dev890831.app1053869;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services: a bound client reaches the service through serviceRef. The
 * reference is weak so a binder kept by a client does not hold a destroyed service.
 */
public class ServiceBinder<T extends Service> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
