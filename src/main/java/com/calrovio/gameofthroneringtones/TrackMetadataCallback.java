/*
 * Fills the track-info fields from the item and the returned metadata, using empty artist, album
 * and year when none arrives, then refreshes the adapter, records the view and opens the
 * track-info dialog after dismissing the progress dialog.
 */
package com.calrovio.gameofthroneringtones;

final class TrackMetadataCallback implements TrackInfoCallback {
  private final AudioItem item;
  private final Audio408627 audio;
  
  TrackMetadataCallback(final Audio408627 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackMetadata info) {
    audio.removeDialog(Audio408627.DIALOG_GETTING_TRACK_INFO);
    audio.hideRefreshing();
    audio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with blank metadata fields.
    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // All track fields are assigned before refreshAdapter and showDialog run.
    audio.refreshAdapter();
    audio.showingTrackInfo = true;
    audio.recordTrackInfoView();
    audio.showDialog(Audio408627.DIALOG_TRACK_INFO);
  }
}
