/*
 * Shows the track-info dialog with only the item's own title and description: it dismisses the
 * progress dialog, records the view, blanks the other track fields, refreshes the adapter and then
 * opens the dialog.
 */
package com.calrovio.gameofthroneringtones;

final class TrackInfoFallbackRunnable implements Runnable {
  private final AudioItem item;
  private final Audio408627 audio;
  
  TrackInfoFallbackRunnable(final Audio408627 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(Audio408627.DIALOG_GETTING_TRACK_INFO);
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
    audio.showDialog(Audio408627.DIALOG_TRACK_INFO);
  }
}
