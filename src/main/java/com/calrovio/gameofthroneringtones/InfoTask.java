package com.calrovio.gameofthroneringtones;

import android.os.AsyncTask;

/**
 * Gets one kind of track info off the main thread: P is what the track is read from, R what the
 * task reports. A cancelled task reports nothing.
 */
abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {
  /**
   * Takes a live stream's status.
   */
  interface Listener {
    void onResult(TrackInfo trackInfo);
  }
}
