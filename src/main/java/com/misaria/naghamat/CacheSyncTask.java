package com.misaria.naghamat;

import android.os.AsyncTask;
import android.os.Environment;
import android.widget.BaseAdapter;

/**
 * Reconciles cache flags and statuses with the playlist and playback state in the background.
 * Returns TRUE when any cache entry changed, so the list can be redrawn.
 */
final class CacheSyncTask extends AsyncTask {
  Audio40712 player;

  // AsyncTask methods

  // doInBackground(Params... params), Params, the type of the parameters
  // sent to the task upon execution.
  @Override
  protected final Object doInBackground(Object[] params) {
    // Stays -1 until some entry changes; every change sets it to 1, and only -1 versus not -1
    // matters.
    int nextState = -1;
    // The player may replace its playlist while this task runs
    Playlist playlist = player.playlist;

    if ((playlist != null)
        && (player.cacheService != null)) {
      // Check states from external storage to determine if caching is
      // allowed
      String state = Environment.getExternalStorageState();

      // Both mounted states count as readable; any other storage state clears every saved flag
      // below.
      boolean readable = false;

      // We can read and write the media
      if (Environment.MEDIA_MOUNTED.equals(state)) {
        readable = true;
      }

      // We can only read the media
      if (Environment.MEDIA_MOUNTED_READ_ONLY
          .equals(state)) {
        readable = true;
      }

      boolean hasNetwork = NetworkChecker.isAvailable();

      if (player.audioService != null) {

        // Check if there is a valid last played item before
        // continuing
        boolean sameList = playlist
            .isSameAs(player.audioService
                .getPlaylist());

        // If the last played list is the same, get the current
        // item
        // Else, create an empty item for reference
        AudioItem currentItem =
            sameList
            ? player.audioService
                .getCurrentItem()
            : AudioItem.empty();

        int listLength = playlist.size();

        for (int i = 0;
            i < listLength; i++) {
          // Checked per item so a cancel stops early; entries already updated keep their new
          // values.
          if (isCancelled()) {
            break;
          }

          AudioItem audioItem =
              playlist
                  .getItem(i);

          if (audioItem != null) {
            String itemKey = audioItem.getPath();

            boolean isCurrent =
                audioItem.isSameAs(currentItem);

            // If there is an existing cache item
            if (player.cacheService
                .isTracked(itemKey)) {
              CacheItem cacheItem =
                  player.cacheService
                      .getItem(
                          itemKey);

              // Flagged means the item has tried to be saved by the user
              // This will make sure there is enough space
              // in order to save and retain the track in the cache
              if (cacheItem.isFlagged()) {
                // A flag is dropped when storage is not mounted or there is not enough free space
                // to save the item.
                boolean flagCleared = !readable
                                      || !player
                    .hasFreeSpaceForCacheSave(
                        itemKey);

                if (flagCleared) {
                  player.cacheService
                      .setFlagged(
                          itemKey,
                          false);

                  nextState = 1;
                }
              }

              ItemStatus cacheStatus = cacheItem.getStatus();

              // Without a network a queued item stays queued; local items and items no longer
              // playlistable are never downloaded here.
              if (hasNetwork
                  && (cacheStatus == ItemStatus.QUEUED)) {
                if (audioItem.isPlaylistable()
                    && !audioItem
                        .getLocation()
                        .isLocal()) {
                  // Only sync media items that are still
                  // playlistable
                  player.cacheService
                      .download(
                          audioItem
                              .getPath(),
                          false,
                          false);
                }
              } else {
                if ((cacheStatus == ItemStatus.PLAYING)
                    || (cacheStatus == ItemStatus.STREAMING)) {
                  // PLAYING or STREAMING is only valid for the current item of the service's list;
                  // any other item is reset to STOPPED.
                  if (!sameList
                      || !isCurrent) {

                    // We should not be in this state
                    // reset item to stopped.
                    player.cacheService
                        .setStatus(
                            itemKey,
                            ItemStatus.STOPPED);

                    nextState = 1;
                  }
                }
              }
            }

            // 1. If this item is "current," and it's playing,
            // streaming/buffering
            // 2. If it's either streaming or playing, update the
            // status of the item
            if (sameList && isCurrent) {
              if (player.audioService
                  .isPlaying()) {
                if (player.audioService
                    .isStreaming()) {
                  player.cacheService
                      .setStatus(
                          itemKey,
                          ItemStatus.STREAMING);

                  nextState = 1;
                } else {
                  player.cacheService
                      .setStatus(
                          itemKey,
                          ItemStatus.PLAYING);

                  nextState = 1;
                }
              } else {
                if (player.audioService
                    .isPausedState()) {
                  player.cacheService
                      .setStatus(
                          itemKey,
                          ItemStatus.PAUSED);

                  nextState = 1;
                }

              }
            }
          }
        }
      } else {
        // No AudioService is connected, so only check whether
        // flags should be cleared.

        int listLength = playlist.size();

        for (int i = 0;
            i < listLength; i++) {
          if (isCancelled()) {
            break;
          }

          AudioItem audioItem =
              playlist
                  .getItem(i);

          if (audioItem != null) {
            String itemKey = audioItem.getPath();

            // If there is an existing cache item
            if (player.cacheService
                .isTracked(itemKey)) {
              // Flagged means the item has tried to be saved by
              // the user
              // This will make sure there is enough space
              // in order to save and retain the track in the cache
              if ((player.cacheService
                  .getItem(
                      itemKey)).isFlagged()) {
                boolean flagCleared = !readable
                                      || !player
                    .hasFreeSpaceForCacheSave(
                        itemKey);

                if (flagCleared) {
                  player.cacheService
                      .setFlagged(
                          itemKey,
                          false);

                  nextState = 1;
                }
              }
            }
          }
        }
      }
    }

    // TRUE means at least one cache entry changed.
    return new Boolean(nextState != -1);
  }

  @Override
  protected final void onCancelled() {
  }

  // onPostExecute(Result result), void.
  @Override
  protected final void onPostExecute(Object result) {
    Boolean stateChanged = (Boolean) result;

    // Check if we can refresh with the proper state from sync
    if (!isCancelled() && stateChanged) {
      BaseAdapter listAdapter =
          (BaseAdapter) player
              .getListAdapter();

      // try a refresh
      if (listAdapter != null) {
        listAdapter
            .notifyDataSetChanged();

      }
    }
  }
}
