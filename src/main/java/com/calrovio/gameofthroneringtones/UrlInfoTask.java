package com.calrovio.gameofthroneringtones;

/**
 * SKELETON (issue 5).
 */
class UrlInfoTask extends InfoTask<String> {
  UrlInfoTask(final Listener listener) {
    super(listener);
  }

  @Override
  protected TrackInfo doInBackground(final String... urls) {
    return TrackInfo.empty();
  }
}
