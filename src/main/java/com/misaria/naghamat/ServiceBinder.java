package com.misaria.naghamat;

import android.os.Binder;

/**
 * Hands a bound service's instance to its connection.
 */
public class ServiceBinder<T> extends Binder {
  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}
