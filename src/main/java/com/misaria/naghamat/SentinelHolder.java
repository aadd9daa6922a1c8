/*
 * Holds the shared Sentinel, created once when this class initializes.
 */
package com.misaria.naghamat;

final class SentinelHolder {
  public static final Sentinel instance = new Sentinel((byte) 0);
}
