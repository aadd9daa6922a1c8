/*
 * Repeat setting of a playlist; PlaylistBuilder defaults it to OFF.
 */
package com.misaria.naghamat;

public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
