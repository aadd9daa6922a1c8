package com.misaria.naghamat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an asset of the playlist's folder, a
 * remote file or a live stream.
 */
public final class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    private final String path;
    private final String title;
    private final String description;
    private final TrackType trackType;
    String album = "";
    String artist = "";
    String year = "";

    AudioItem(String path, String title, String description, TrackType trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The placeholder item that matches no track.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    boolean isSameAs(AudioItem other) {
        return other != null && path.equals(other.path) && trackType == other.trackType;
    }

    String getTitle() {
        return title;
    }

    String getAlbum() {
        return album;
    }

    String getArtist() {
        return artist;
    }

    String getYear() {
        return year;
    }

    String getDescription() {
        return description;
    }

    /**
     * The asset name within the playlist's folder, or the URL; also the key
     * of the item in the download cache.
     */
    String getPath() {
        return path;
    }

    TrackType getTrackType() {
        return trackType;
    }

    AudioLocation getLocation() {
        return trackType == TrackType.ASSET ? AudioLocation.LOCAL : AudioLocation.REMOTE;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    boolean isPlaylistable() {
        return path.length() > 0;
    }

    /**
     * A live stream is known by its address as well as by its title.
     */
    boolean showsPath() {
        return trackType.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(path);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
