package com.misaria.naghamat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.Toast;

/**
 * Follows the broadcasts of the AudioService on the Audio40712 screen, and
 * plays a downloaded track when asked.
 */
public class Audio40712$AudioServiceReceiver extends BroadcastReceiver {
  final Audio40712 player;

  public Audio40712$AudioServiceReceiver(Audio40712 player) {
    this.player = player;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction().startsWith("com.misaria.naghamat.AudioCache.broadcast.")) {
      // A track is in the cache: play it when the download asked for it
      if (player.playlist != null
          && intent.getBooleanExtra("com.misaria.naghamat.extra.AUTOPLAY", false)) {
        int index = player.playlist.indexOfPath(
            intent.getStringExtra("com.misaria.naghamat.extra.FROM_URI"));
        if (index != -1) {
          player.playTrack(index);
        }
      }
      return;
    }

    if ("com.misaria.naghamat.broadcast.ERROR".equals(intent.getAction())) {
      Toast.makeText(player,
          intent.getStringExtra("com.misaria.naghamat.extra.ERROR_MESSAGE"),
          Toast.LENGTH_LONG).show();
      return;
    }

    AudioService service = player.audioService;

    String title = intent.getStringExtra(
        "com.misaria.naghamat.extra.NOW_PLAYING_TEXT");
    if (title == null && service != null) {
      title = service.getTrackTitle();
    }
    if (title != null) {
      player.setTrackTitle(title);
    }
    if ("com.misaria.naghamat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intent.getAction())) {
      // The share action's intent names the new track
      player.supportInvalidateOptionsMenu();
    }

    if (service != null) {
      if (player.seekBar == null) {
        player.seekBar = (SeekBar) player.findViewById(R.id.seek_bar);
      }
      if (player.seekBar != null) {
        int duration = service.getDuration();
        player.seekBar.setMax(duration > 0 ? duration : 0);
        player.seekBar.removeCallbacks(player.updateTask);
      }
      // Shows the time now; re-posts itself every second while playing
      player.updateTask.run();
    }

    BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }

    player.updateNavigationViews();
    Audio40712.updateState();
  }
}
