package com.misaria.naghamat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Requests the saved cache information once the cache service is bound. Losing the binding clears
 * shouldResume and stops the sync task.
 */
final class CacheServiceConnection implements ServiceConnection {
  final Audio40712 player;

  CacheServiceConnection(
      Audio40712 player) {
    this.player = player;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // We've bound the cache service, cast the IBinder and get
    // AudioCacheService instance
    ServiceBinder binder = (ServiceBinder) service;
    player.cacheService = (AudioCacheService) binder
        .getService();

    // Load serialized cache information
    player.shouldResume = true;
    player.cacheService.requestLoad(
        "Audio40712_cache.dat");
    Audio40712.updateState();
  }

  @Override
  public final void onServiceDisconnected(ComponentName arg0) {
    // Stop the sync task
    player.shouldResume = false;
    player.stopSyncTask();
    Audio40712.updateState();
  }
}
