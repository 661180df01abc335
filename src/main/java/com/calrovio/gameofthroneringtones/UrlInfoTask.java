/*
 * Reads the artist, album and year tags of the track at a URL in doInBackground, then hands the
 * result to the callback in onPostExecute. A RuntimeException from the retriever turns into a null
 * result, so the callback must accept null.
 */
package com.calrovio.gameofthroneringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
class UrlInfoTask extends InfoTask<String, TrackMetadata> {
  private final TrackInfoCallback callback;

  UrlInfoTask(final TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackMetadata doInBackground(final String... urls) {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The empty header map selects the overload that takes a network URL and request headers
      // rather than a local file path.
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return new TrackMetadata(retriever);
    } catch (RuntimeException e) {
      // The retriever can't read the file.
      return null;
    } finally {
      // The return value is built before this finally block runs, so the tags are already copied
      // out when the retriever is released, on success and on failure alike.
      try {
        retriever.release();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(final TrackMetadata metadata) {
    callback.onTrackInfo(metadata);
  }
}
