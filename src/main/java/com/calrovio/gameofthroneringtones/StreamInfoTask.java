package com.calrovio.gameofthroneringtones;

/**
 * SKELETON (issue 5).
 */
class StreamInfoTask extends InfoTask<String> {
  StreamInfoTask(final Listener listener) {
    super(listener);
  }

  @Override
  protected TrackInfo doInBackground(final String... urls) {
    return TrackInfo.empty();
  }
}
