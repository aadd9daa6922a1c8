/*
 * Dialog click handler that clears the player's showingTrackInfo flag, whichever button was
 * pressed.
 */
package com.misaria.naghamat;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
  final Audio40712 player;

  DialogClickListener(Audio40712 player) {
    this.player = player;
  }

  @Override
  public final void onClick(DialogInterface d, int which) {
    player.showingTrackInfo = false;
  }
}
