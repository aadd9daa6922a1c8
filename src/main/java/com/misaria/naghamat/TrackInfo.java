/*
 * Track tag record whose text fields start as empty strings rather than null and whose entries
 * list starts empty; the marker constructor only forwards to the private one.
 */
package com.misaria.naghamat;

import java.util.ArrayList;
import java.util.List;

final class TrackInfo {
  final TrackInfoSource owner;

  String title;
  String artist;
  String album;
  String genre;

  List entries;

  private TrackInfo(TrackInfoSource owner) {
    this.owner = owner;
    title = "";
    artist = "";
    album = "";
    genre = "";
    entries = new ArrayList();
  }

  // Lets the owner create instances
  TrackInfo(TrackInfoSource owner, byte marker) {
    this(owner);
  }
}
