/*
 * Receives the StreamInfo that StreamInfoTask loads, on the main thread.
 */
package com.misaria.naghamat;

public interface StreamInfoCallback {
  void onStreamInfoLoaded(StreamInfo streamInfo);
}
