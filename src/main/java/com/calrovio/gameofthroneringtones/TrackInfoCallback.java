package com.calrovio.gameofthroneringtones;

interface TrackInfoCallback {
  void onTrackInfo(TrackMetadata info);
}
