/*
 * When the dialog is cancelled, a pending track-info task is interrupted, its timeout and dialog
 * state are reset, and dialog 3 is removed; with no task, nothing happens.
 */
package com.misaria.naghamat;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
  final Audio40712 player;

  TaskCancelListener(Audio40712 player) {
    this.player = player;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    if (player.trackInfoTask != null) {
      player.trackInfoTask.cancel(true);
      player.resetMetadataTimeout();
      player.resetMetadataDialog();
      player.removeDialog(3);
    }
  }
}
