package com.calrovio.gameofthroneringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands the bound service to its clients. The reference is weak so a client
 * holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceRef;

  public ServiceBinder(final T service) {
    serviceRef = new WeakReference<>(service);
  }
}
