package com.misaria.naghamat;

import android.content.DialogInterface;

final class PlaybackCancelListener implements DialogInterface.OnCancelListener {
  final Audio40712 player;

  PlaybackCancelListener(Audio40712 player) {
    this.player = player;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    player.showingTrackInfo = false;
  }
}
