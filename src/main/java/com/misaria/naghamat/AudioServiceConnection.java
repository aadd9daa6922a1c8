package com.misaria.naghamat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the activity's playlist to the bound service, or adopts the service's own list when the
 * two differ.
 */
final class AudioServiceConnection implements ServiceConnection {
  final Audio40712 player;

  AudioServiceConnection(Audio40712 player) {
    this.player = player;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // We've bound to AudioService, cast the IBinder and get AudioService
    // instance
    ServiceBinder binder = (ServiceBinder) service;
    player.audioService = (AudioService) binder.getService();
    player.bound = true;

    // Make sure the lists are still valid
    if ((player.playlist != null)
        && (player.audioService != null)) {
      // First check if the AS has a copy of the playlist, if so, use it
      Playlist tempList = player.audioService.getPlaylist();

      // An absent or empty service list means the service holds nothing, so the activity's list is
      // passed in and state restored.
      if ((tempList == null)
          || (tempList.size() == 0)) {
        // Pass the activity's playlist to the service.
        player.audioService.setPlaylist(player.playlist);

        player.audioService.restoreState();

        player.audioService.setPlayerState(Audio40712.updateState());
      } else {
        // When the lists differ, the service's list wins; the adapter is pointed at it so the
        // shown rows match.
        if (player.playlist.differsFrom(tempList)) {
          player.playlist = tempList;
          player.audioService.restoreState();
          player.audioService.setPlayerState(Audio40712.updateState());
          Audio40712.updateState();

          PlaylistAdapter listAdapter = (PlaylistAdapter) player
              .getListAdapter();

          if (listAdapter != null) {
            listAdapter.setPlaylist(tempList);
          }
        }
      }

      Audio40712.updateState();

      if (player.needsInitialSelection) {
        player.resetNoAlbumArt();
        player.updateNavigationViews();
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName arg0) {
    player.bound = false;
  }
}
