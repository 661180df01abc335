package com.calrovio.gameofthroneringtones;

/**
 * Opens the track info dialog with only title and description. The other fields are blanked so
 * values from an earlier track do not carry over.
 */
final class TrackInfoFallbackRunnable implements Runnable {
  private final AudioItem item;
  private final Audio408627 audio;
  
  TrackInfoFallbackRunnable(final Audio408627 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is the pending request dialog, dialog 2 shows the track info
    audio.removeDialog(3);
    audio.hideRefreshing();
    audio.recordTrackInfoView();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshAdapter();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
