/*
 * Declares a single audio stream kind, STREAM, as its only constant.
 */
package com.misaria.naghamat;

enum AudioStreamType {
  STREAM
}
