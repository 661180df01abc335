package com.calrovio.gameofthroneringtones;

/**
 * The kind of a track, as named in R.array.Audio408627_track_types.
 */
public enum TrackType {
  FILE,
  LIVE_STREAM;

  public boolean isLiveStream() {
    return this == LIVE_STREAM;
  }
}
