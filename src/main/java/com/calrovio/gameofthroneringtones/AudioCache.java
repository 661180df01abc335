package com.calrovio.gameofthroneringtones;

/**
 * The cache of downloaded tracks, by key (the track URL), that AudioCacheService keeps.
 */
public interface AudioCache {
  /**
   * Told of every change of an entry's status.
   */
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
  }
}
