package com.calrovio.gameofthroneringtones;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags. A missing tag is null.
 */
public class TrackMetadata {
  public String artist;
  public String album;
  public String year;

  /**
   * Reads the tags of the retriever's data source.
   */
  TrackMetadata(final MediaMetadataRetriever retriever) {
    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
  }
}
