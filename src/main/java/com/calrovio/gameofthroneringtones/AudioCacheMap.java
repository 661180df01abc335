package com.calrovio.gameofthroneringtones;

/**
 * SKELETON (issue 6).
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onDeleted(String key, String filePath, boolean result);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
  AudioCache.StatusListener statusListener;
  DeleteListener deleteListener;

  public AudioCacheMap(final DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  public void setProgress(final String key, final int progress) { }
  public void setStatus(final String key, final CacheItem.Status status) { }
  public boolean isDownloaded(final String key) { return false; }
  public void setDownloaded(final String key, final boolean downloaded) { }
  public String getFilePath(final String key) { return ""; }
  public void setFilePath(final String key, final String path) { }
  public String createFilePath(final String key) { return ""; }
  public String getDirectory() { return ""; }
  public void merge(final AudioCacheMap other) { }
  public CacheItem getItem(final String key) { return CacheItem.empty(); }
  public boolean containsKey(final String key) { return false; }
}
