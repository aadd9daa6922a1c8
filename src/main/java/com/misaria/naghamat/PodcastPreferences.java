/*
 * Reads the stream type saved under STREAM_TYPE in the default preferences, or STREAM when unset.
 * A stored name that is not an AudioStreamType constant makes valueOf throw.
 */
package com.misaria.naghamat;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

  static AudioStreamType getStreamType(Context context) {
    return AudioStreamType.valueOf(PreferenceManager
        .getDefaultSharedPreferences(context)
        .getString("STREAM_TYPE", AudioStreamType.STREAM.name()));
  }
}
