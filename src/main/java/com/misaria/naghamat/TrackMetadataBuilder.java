/*
 * Collects six optional string fields for a TrackMetadata through chained setters, each returning
 * the builder itself. build() passes the current values in a fixed order, with null for any field
 * never set. The builder keeps its state, so a later build() reuses the earlier values.
 */
package com.misaria.naghamat;

public final class TrackMetadataBuilder {
  private String title;
  private String artist;
  private String album;
  private String year;
  private String duration;
  private String genre;

  public TrackMetadataBuilder setTitle(String title) {
    this.title = title;
    return this;
  }

  public TrackMetadataBuilder setArtist(String artist) {
    this.artist = artist;
    return this;
  }

  public TrackMetadataBuilder setAlbum(String album) {
    this.album = album;
    return this;
  }

  public TrackMetadataBuilder setYear(String year) {
    this.year = year;
    return this;
  }

  public TrackMetadataBuilder setDuration(String duration) {
    this.duration = duration;
    return this;
  }

  public TrackMetadataBuilder setGenre(String genre) {
    this.genre = genre;
    return this;
  }

  public TrackMetadata build() {
    return new TrackMetadata(title, artist, album, year, duration, genre);
  }
}
