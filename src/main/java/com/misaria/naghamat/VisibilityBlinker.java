/*
 * Runnable that toggles the current-time view between visible and invisible on each run, flipping
 * showCurrentTime afterwards; with no view, the flag stays unchanged.
 */
package com.misaria.naghamat;

import android.view.View;

final class VisibilityBlinker implements Runnable {

  final Audio40712 player;

  VisibilityBlinker(Audio40712 player) {
    this.player = player;
  }

  @Override
  public final void run() {
    if (player.currentTimeView != null) {
      if (player.showCurrentTime) {
        player.currentTimeView.setVisibility(View.VISIBLE);
      } else {
        player.currentTimeView.setVisibility(View.INVISIBLE);
      }

      player.showCurrentTime = !player.showCurrentTime;
    }
  }
}
