/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.misaria.naghamat;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable {
  final Audio40712 player;

  UnableToGetInfoToast(Audio40712 player) {
    this.player = player;
  }

  @Override
  public final void run() {
    player.removeDialog(3);

    Toast.makeText(player,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG)
        .show();
  }
}
