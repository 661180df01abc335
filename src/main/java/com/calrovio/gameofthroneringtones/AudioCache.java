package com.calrovio.gameofthroneringtones;

/**
 * SKELETON (issue 6).
 */
public interface AudioCache {
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
  }
}
