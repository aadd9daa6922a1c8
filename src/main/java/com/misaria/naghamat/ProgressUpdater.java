/*
 * Runnable that syncs the seek bar and the current-time text to the service's playback position
 * and, while playback continues, posts player.updateTask again one second later.
 */
package com.misaria.naghamat;

import android.text.format.DateUtils;

final class ProgressUpdater implements Runnable {
  final Audio40712 player;

  ProgressUpdater(Audio40712 player) {
    this.player = player;
  }

  @Override
  public final void run() {
    if (player.audioService != null) {
      if (player.seekBar != null) {
        int progress = player.audioService
            .getCurrentPosition();

        // A position of -1 is still written to the seek bar, but the text shows 0:00 instead of a
        // formatted time.
        if (progress != -1) {
          player.seekBar.setProgress(progress);

          player.setCurrentTimeText(Audio40712.formatTime(progress));
        } else {
          player.seekBar.setProgress(progress);
          player.setCurrentTimeText("0:00");
        }

        // Once playback stops, nothing is reposted, so updates end until the task is posted again.
        if (player.audioService.isPlaying()) {
          player.seekBar.postDelayed(
              player.updateTask, DateUtils.SECOND_IN_MILLIS);
        }
      }
    }
  }
}
