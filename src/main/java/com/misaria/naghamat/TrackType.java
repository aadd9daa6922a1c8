package com.misaria.naghamat;

/**
 * The kind of a track, as named by the Audio40712_track_types array.
 */
public enum TrackType {
    ASSET, REMOTE, STREAM;

    boolean isLiveStream() {
        return this == STREAM;
    }
}
