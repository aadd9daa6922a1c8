package com.misaria.naghamat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of {@link AudioItem}s with a current item and the repeat
 * and shuffle modes it is played with.
 */
public class Playlist {
    private final String id;
    private final String name;
    private final PlaylistSource source;
    private final String language;
    private final String category;
    private final String author;
    private final List<AudioItem> items;
    private RepeatMode repeatMode;
    private ShuffleMode shuffleMode;
    /**
     * -1 means no current item. Otherwise it is an index within items.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, PlaylistSource source, String language, String category,
             String author, List<AudioItem> items, RepeatMode repeatMode, ShuffleMode shuffleMode) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.language = language;
        this.category = category;
        this.author = author;
        // The list is held as given, so later changes to it show here.
        this.items = items;
        this.repeatMode = repeatMode;
        this.shuffleMode = shuffleMode;
    }

    /**
     * Creates the playlist that the store has loaded.
     */
    Playlist(T40712_PlaylistStore store, Context context) {
        this(store.id, store.name, store.source, store.language, store.category, store.author,
                store.items, store.repeatMode, store.shuffleMode);
    }

    /**
     * Tells whether this app's playlist is built from its track resources.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getStringArray(R.array.Audio40712_track_files).length > 0;
    }

    /**
     * Nothing is to be set up before comparing playlists: items are built
     * when the playlist is.
     */
    static void prepare() {
    }

    String getId() {
        return id;
    }

    String getName() {
        return name;
    }

    PlaylistSource getSource() {
        return source;
    }

    String getLanguage() {
        return language;
    }

    String getCategory() {
        return category;
    }

    String getAuthor() {
        return author;
    }

    /**
     * The asset folder of the playlist: its name up to the last slash.
     */
    String getFolder() {
        // For example "music/sufi" gives "music". No slash, or only a leading one as in "/x",
        // gives "".
        int slash = name.lastIndexOf('/');
        return slash > 0 ? name.substring(0, slash) : "";
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The name under which the item is kept in the download cache.
     */
    String getFileName(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getPath() : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    int indexOfPath(String path) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPath().equals(path))
                return i;
        }
        return -1;
    }

    /**
     * Two playlists are the same when they carry the same id.
     */
    boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    boolean differsFrom(Playlist other) {
        return !isSameAs(other);
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // An invalid index clears the current item rather than being kept.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // Without the -1 check, asking for index -1 would match when nothing is current.
        return currentIndex != -1 && currentIndex == index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Takes the current index that the audio service kept.
     */
    void restoreState(int index) {
        // Unlike setCurrentIndex, an invalid index leaves the current one unchanged.
        if (isValidIndex(index))
            currentIndex = index;
    }

    /**
     * Moves to the previous item; from the first one to the last when all
     * tracks repeat.
     */
    void rewind() {
        // With 5 items at index 0 and all tracks repeating, this goes to 4. From -1 it goes to the
        // last item, or to 0 without repeat.
        if (currentIndex > 0)
            currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
            currentIndex = items.size() - 1;
        else if (!items.isEmpty())
            currentIndex = 0;
    }

    /**
     * Moves to the item that plays next. A track that came to its end plays
     * again when one track repeats; after the last item the first follows
     * only when all tracks repeat.
     *
     * @return false when nothing follows
     */
    boolean advance(AdvanceReason reason) {
        // ONE_TRACK repeats only on completion; a manual next still moves on. With no current
        // item, nothing follows.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return isValidIndex(currentIndex);
        // From -1 this goes to 0. With 3 items at index 2: ALL_TRACKS gives 0, otherwise false and
        // the index stays at 2.
        if (currentIndex + 1 < items.size())
            currentIndex++;
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
            currentIndex = 0;
        else
            return false;
        return true;
    }
}
