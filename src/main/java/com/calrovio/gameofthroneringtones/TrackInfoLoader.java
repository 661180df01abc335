package com.calrovio.gameofthroneringtones;

/**
 * SKELETON (issue 5).
 */
final class TrackInfoLoader {
  interface ResultListener {
    void onResult(TrackInfo result);

    void onError(String error, int errorCode);
  }
}
