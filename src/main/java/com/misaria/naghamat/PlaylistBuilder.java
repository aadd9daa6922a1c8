package com.misaria.naghamat;

import android.content.Context;

import java.util.ArrayList;

/**
 * Builds an empty {@link Playlist}, the one that the playlist manager expands
 * from the track resources.
 */
public class PlaylistBuilder {
    private Context context;
    private String name;
    private PlaylistSource source;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String owner;

    PlaylistBuilder(Context context) {
        this.context = context;
    }

    PlaylistBuilder setName(String name) {
        this.name = name;
        return this;
    }

    PlaylistBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    PlaylistBuilder setSource(PlaylistSource source) {
        this.source = source;
        return this;
    }

    PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    PlaylistBuilder setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    /**
     * @return the playlist, or null without a name; its owner is its author
     */
    Playlist build() {
        if (name == null || name.length() == 0)
            return null;
        return new Playlist(name, name, source, null, null, owner, new ArrayList<AudioItem>(),
                repeatMode, shuffleMode);
    }
}
