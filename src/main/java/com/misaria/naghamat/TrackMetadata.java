/*
 * Immutable holder for a track's title, artist, album, year, duration and genre, with one shared
 * instance of empty strings for a track that has no data.
 */
package com.misaria.naghamat;

public final class TrackMetadata {
  /**
   * Returned by every empty() call, so callers share one instance and get empty strings, not null.
   */
  private static final TrackMetadata EMPTY =
      new TrackMetadata("", "", "", "", "", "");

  private final String title;
  private final String artist;
  private final String album;
  private final String year;
  private final String duration;
  private final String genre;

  TrackMetadata(String title, String artist, String album,
      String year, String duration, String genre) {
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.year = year;
    this.duration = duration;
    this.genre = genre;
  }

  public static TrackMetadata empty() {
    return EMPTY;
  }

  public String getArtist() {
    return artist;
  }

  public String getAlbum() {
    return album;
  }

  public String getYear() {
    return year;
  }
}
