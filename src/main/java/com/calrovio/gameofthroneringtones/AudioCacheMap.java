package com.calrovio.gameofthroneringtones;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache entries by key (the track URL), with their files in one directory on external storage.
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onDeleted(String key, String filePath, boolean result);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  AudioCache.StatusListener statusListener;
  DeleteListener deleteListener;
  final Map<String, CacheItem> items = new ConcurrentHashMap<>();

  public AudioCacheMap(final DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  private CacheItem obtain(final String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  public boolean containsKey(final String key) {
    return key != null && items.containsKey(key);
  }

  /**
   * The entry for key, or CacheItem.empty() when there is none.
   */
  public CacheItem getItem(final String key) {
    final CacheItem item = key != null ? items.get(key) : null;
    return item != null ? item : CacheItem.empty();
  }

  /**
   * Sets the status and tells the status listener when it changed.
   */
  public void setStatus(final String key, final CacheItem.Status status) {
    final CacheItem item = obtain(key);
    if (item.status != status) {
      item.status = status;
      if (statusListener != null)
        statusListener.onStatusChanged(key, status);
    }
  }

  public void setProgress(final String key, final int progress) {
    obtain(key).progress = progress;
  }

  public boolean isDownloaded(final String key) {
    return getItem(key).cached;
  }

  public void setDownloaded(final String key, final boolean downloaded) {
    obtain(key).cached = downloaded;
  }

  public String getFilePath(final String key) {
    return getItem(key).fileName;
  }

  public void setFilePath(final String key, final String path) {
    obtain(key).fileName = path;
  }

  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
  }

  /**
   * A path in the directory for the file at key's URL: its hash, then its last path segment,
   * e.g. "http://host/a/b.mp3" gives "<dir>/1c2b3a4d_b.mp3".
   */
  public String createFilePath(final String key) {
    final String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
  }

  /**
   * Adds the entries of other that this map does not hold yet.
   */
  public void merge(final AudioCacheMap other) {
    for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
      if (!items.containsKey(entry.getKey()))
        items.put(entry.getKey(), entry.getValue());
    }
  }
}
