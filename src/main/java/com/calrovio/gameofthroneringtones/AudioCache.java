package com.calrovio.gameofthroneringtones;

import android.app.PendingIntent;

/**
 * The cache of downloaded tracks, by key (the track URL): what AudioCacheService offers its
 * clients.
 */
public interface AudioCache {
  /**
   * Told of every change of an entry's status.
   */
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
  }

  boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean startDownload(String fromUri);

  boolean deleteItem(String key);

  CacheItem getItem(String key);

  boolean isCached(String key);

  boolean hasFile(String key);

  String getFilePath(String key);

  void setItemProgress(String key, int progress);

  void setItemStatus(String key, CacheItem.Status status);

  void setItemFlag(String key, boolean flag);
}
