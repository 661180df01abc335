/*
 * Passes a loaded TrackInfo with its item to audio.showTrackInfo; on error codes -3 and -1 it
 * stores the error text in lastBadHtml, and any other code is ignored.
 */
package com.calrovio.gameofthroneringtones;

final class TrackInfoLoadListener implements TrackInfoLoader.ResultListener {
  private final AudioItem item;
  private final Audio408627 audio;
  
  TrackInfoLoadListener(final Audio408627 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(final TrackInfo result) {
    audio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(final String error, final int errorCode) {
    switch (errorCode) {
      case -3:
      case -1:
        audio.lastBadHtml = error;
        break;
    }
  }
}
