package com.calrovio.gameofthroneringtones;

/**
 * Takes a file's tags, or null when the file's tags could not be read.
 */
interface TrackInfoCallback {
  void onTrackInfo(TrackMetadata info);
}
