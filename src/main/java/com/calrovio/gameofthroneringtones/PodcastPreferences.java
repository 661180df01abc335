package com.calrovio.gameofthroneringtones;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
  private PodcastPreferences() {
  }

  /**
   * The stream type kept in the default preferences under "stream_type", STREAM when unset.
   */
  static StreamType getStreamType(final Context context) {
    return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("stream_type", StreamType.STREAM.name()));
  }
}
