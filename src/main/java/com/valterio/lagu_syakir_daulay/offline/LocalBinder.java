/*
 * Lets a client bound in the same process reach the service object directly through getService.
 */
package com.valterio.lagu_syakir_daulay.offline;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind. It gives the service itself.
 */
public class LocalBinder<T> extends Binder
{
	private final T service;

	public LocalBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
