/*
 * Origin of a playlist, given to Playlist through PlaylistBuilder.
 */
package com.misaria.naghamat;

public enum PlaylistSource {
    MANUAL
}
