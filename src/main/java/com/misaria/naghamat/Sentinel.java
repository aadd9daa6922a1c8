package com.misaria.naghamat;

/**
 * The marker byte is ignored; it only tells the two constructors apart.
 */
public final class Sentinel {
  private Sentinel() {
  }

  // Lets SentinelHolder create the shared instance
  Sentinel(byte marker) {
    this();
  }
}
