/*
 * doInBackground points a MediaMetadataRetriever at the first given descriptor, builds a
 * TrackMetadata from it, and onPostExecute passes that result to the callback, or null when
 * reading failed.
 */
package com.calrovio.gameofthroneringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags from its open asset, which it closes.
 */
class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackMetadata> {
  private final TrackInfoCallback callback;

  AssetInfoTask(final TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackMetadata doInBackground(final AssetFileDescriptor... files) {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Offset and length keep reading within this asset's slice of the descriptor's file.
      retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
              files[0].getLength());
      return new TrackMetadata(retriever);
    } catch (RuntimeException e) {
      // The retriever can't read the file.
      return null;
    } finally {
      // An IOException from close is only printed, so the metadata already built is still
      // returned.
      try {
        retriever.release();
        files[0].close();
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
