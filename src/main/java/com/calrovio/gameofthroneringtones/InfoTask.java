package com.calrovio.gameofthroneringtones;

import android.os.AsyncTask;

/**
 * SKELETON (issue 5).
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
  interface Listener {
    void onResult(TrackInfo trackInfo);
  }

  final Listener listener;

  InfoTask(final Listener listener) {
    this.listener = listener;
  }

  @Override
  protected void onPostExecute(final TrackInfo trackInfo) {
    listener.onResult(trackInfo);
  }
}
