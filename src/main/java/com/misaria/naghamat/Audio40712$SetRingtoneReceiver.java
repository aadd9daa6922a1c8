/*
 * Shows the result of SetRingtoneService on the Audio40712 screen: a long toast says that the
 * sound of the given type was set, or could not be set.
 */
package com.misaria.naghamat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public final class Audio40712$SetRingtoneReceiver extends BroadcastReceiver {
  final Audio40712 player;

  public Audio40712$SetRingtoneReceiver(Audio40712 player) {
    this.player = player;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // The reply echoes the type that was requested; when the extra is absent it is 0, and
    // soundTypeLabel receives that value unchanged.
    int type = intent.getIntExtra(
        "com.misaria.naghamat.SetRingtoneService.RINGTONE_TYPE", 0);

    if ("com.misaria.naghamat.SetRingtoneService.RINGTONE_SET".equals(action)) {
      Toast.makeText(player,
          player.getString(R.string.ringtone_set, player.soundTypeLabel(type)),
          Toast.LENGTH_LONG).show();
    } else if ("com.misaria.naghamat.SetRingtoneService.ERROR".equals(action)) {
      Toast.makeText(player,
          player.getString(R.string.unable_to_set, player.soundTypeLabel(type)),
          Toast.LENGTH_LONG).show();
    }
  }
}
