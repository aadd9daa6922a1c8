/*
 * Runnable that scrolls the view to the player's saved trackInfoScrollY at x 0, restoring the
 * vertical position.
 */
package com.misaria.naghamat;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
  final Audio40712 player;
  final ScrollView scrollView;

  ScrollRunnable(Audio40712 player,
      ScrollView scrollView) {
    this.player = player;
    this.scrollView = scrollView;
  }

  @Override
  public final void run() {
    scrollView.scrollTo(0,
        player.trackInfoScrollY);
  }
}
