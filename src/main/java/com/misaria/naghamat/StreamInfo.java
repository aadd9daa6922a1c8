/*
 * Immutable snapshot of a stream server's figures: listener counts, server status, bitrate and the
 * current title. The constructor is package-private, so only this package creates instances. A
 * null title is stored as empty, so getStreamTitle never returns null. empty() hands out one
 * shared instance whose numbers are all 0.
 */
package com.misaria.naghamat;

public final class StreamInfo {
  private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

  private final int currentListeners;
  private final int serverStatus;
  private final int peakListeners;
  private final int maxListeners;
  private final int uniqueListeners;
  private final int bitrate;
  private final String streamTitle;

  StreamInfo(int currentListeners, int serverStatus, int peakListeners,
      int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
    this.currentListeners = currentListeners;
    this.serverStatus = serverStatus;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.streamTitle = (streamTitle == null) ? "" : streamTitle;
  }

  public static StreamInfo empty() {
    return EMPTY;
  }

  public String getStreamTitle() {
    return streamTitle;
  }

  public int getServerStatus() {
    return serverStatus;
  }

  public int getCurrentListeners() {
    return currentListeners;
  }

  public int getUniqueListeners() {
    return uniqueListeners;
  }

  public int getPeakListeners() {
    return peakListeners;
  }

  public int getMaxListeners() {
    return maxListeners;
  }

  public int getBitrate() {
    return bitrate;
  }
}
