/*
 * Receives MetadataFetchTask's result on the main thread, or empty metadata when the read failed.
 */
package com.misaria.naghamat;

public interface MetadataListener {
  void onMetadataLoaded(TrackMetadata metaData);
}
