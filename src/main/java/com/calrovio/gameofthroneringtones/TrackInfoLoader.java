package com.calrovio.gameofthroneringtones;

/**
 * Names what a live stream status load reports.
 */
final class TrackInfoLoader {
  /**
   * The status, or an error with the stream's URL and a code: -1 for a page that is not a status
   * page, -2 when the server could not be reached or read, -3 for an HTTP error status.
   */
  interface ResultListener extends InfoTask.Listener {
    void onError(String error, int errorCode);
  }
}
