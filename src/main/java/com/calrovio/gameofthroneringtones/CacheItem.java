package com.calrovio.gameofthroneringtones;

/**
 * The cache entry of one track URL: its downloaded file and what is being done with it.
 */
public class CacheItem {
  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  private static final CacheItem EMPTY = new CacheItem();

  /**
   * True while the downloaded file is there to play.
   */
  public boolean cached;
  /**
   * Path of the downloaded file, empty before a download is started.
   */
  public String fileName = "";
  public Status status = Status.READY;
  /**
   * Playback position in milliseconds, kept for the next play.
   */
  public int progress;

  public static CacheItem empty() {
    return EMPTY;
  }
}
