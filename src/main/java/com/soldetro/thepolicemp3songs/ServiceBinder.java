package com.soldetro.thepolicemp3songs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance itself. The reference is weak so that a client
 * holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<T>(service);
	}
}
