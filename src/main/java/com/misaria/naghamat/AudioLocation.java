package com.misaria.naghamat;

/**
 * Where a track's file lives.
 */
public enum AudioLocation {
    LOCAL, REMOTE;

    boolean isLocal() {
        return this == LOCAL;
    }
}
