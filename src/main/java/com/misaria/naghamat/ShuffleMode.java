/*
 * Order of play in a playlist; PlaylistBuilder defaults it to SEQUENTIAL.
 */
package com.misaria.naghamat;

public enum ShuffleMode {
    SEQUENTIAL, SHUFFLE
}
