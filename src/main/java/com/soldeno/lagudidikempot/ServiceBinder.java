package com.soldeno.lagudidikempot;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: the connection reads the service from
 * {@link #reference}. The reference is weak, so a binder kept by the system does not keep the
 * service alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> reference;

	public ServiceBinder(T service)
	{
		reference = new WeakReference<T>(service);
	}
}
