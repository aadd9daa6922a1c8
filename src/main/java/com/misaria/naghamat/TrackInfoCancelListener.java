/*
 * Clears the player's showingTrackInfo flag when the track-info dialog is cancelled.
 */
package com.misaria.naghamat;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
  final Audio40712 player;

  TrackInfoCancelListener(Audio40712 player) {
    this.player = player;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    player.showingTrackInfo = false;
  }
}
