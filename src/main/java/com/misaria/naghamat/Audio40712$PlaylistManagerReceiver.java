/*
 * Reacts to the playlist manager's broadcasts on the Audio40712 screen. A loaded or expanded
 * playlist is shown, a missing one is rebuilt from resources, and an error hides the progress and
 * shows a toast for the status.
 */
package com.misaria.naghamat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public final class Audio40712$PlaylistManagerReceiver extends BroadcastReceiver {
  final Audio40712 player;

  Audio40712$PlaylistManagerReceiver(Audio40712 player) {
    this.player = player;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if ("com.misaria.naghamat.Audio40712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
        || "com.misaria.naghamat.Audio40712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      // Show the playlist the manager made current, played with the user's repeat mode
      player.playlist = Audio40712_PlaylistManager.getCurrentPlaylist();
      // The null check covers only the repeat mode; applyPlaylist and updateList still run when no
      // playlist is current.
      if (player.playlist != null)
        player.playlist.setRepeatMode(player.getRepeatMode());
      player.applyPlaylist(player.playlist);
      player.updateList(player.getListView());
      player.hideProgress();
    } else if ("com.misaria.naghamat.Audio40712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      // No fresh saved playlist: build it again from the resources
      player.expandPlaylist();
    } else if ("com.misaria.naghamat.Audio40712.PlaylistManager.broadcast.ERROR".equals(action)) {
      // Progress is hidden before the status is read, so the screen stops looking busy whatever
      // the status is.
      player.hideProgress();

      String status = intent.getStringExtra("com.misaria.naghamat.PlaylistManager.extra.STATUS");
      int message = 0;
      // The STATUS extra must hold the name of an E40712_PlaylistStatus constant, or valueOf
      // throws; a missing extra gives null, which valueOf also rejects.
      switch (E40712_PlaylistStatus.valueOf(status)) {
        case ERROR_SAVING:
          message = R.string.unable_to_save_playlist;
          break;
        case ERROR_LOADING:
          message = R.string.unable_to_load_playlist;
          break;
        case ERROR_EXPANDING:
          message = R.string.unable_to_expand_playlist;
          break;
      }
      // A status that matches none of the cases leaves message at 0, so no toast appears.
      if (message != 0)
        Toast.makeText(player, message, Toast.LENGTH_LONG).show();
    }
  }
}
