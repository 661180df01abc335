package com.calrovio.gameofthroneringtones;

/**
 * SKELETON (issue 6).
 */
public class CacheItem {
  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  private static final CacheItem EMPTY = new CacheItem();
  public boolean cached;
  public String fileName;
  public Status status = Status.READY;
  public int progress;

  public static CacheItem empty() {
    return EMPTY;
  }
}
