package com.calrovio.gameofthroneringtones;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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
   * Adds the entries of other that this map does not hold yet. Where both hold a key, this map's
   * entry stays; a file of other's entry that differs from this one's would be left with no entry,
   * so it is deleted and the deletion reported to the delete listener.
   */
  public void merge(final AudioCacheMap other) {
    for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
      final CacheItem item = items.get(entry.getKey());
      if (item == null) {
        items.put(entry.getKey(), entry.getValue());
        continue;
      }
      final String path = entry.getValue().fileName;
      if (path != null && path.length() > 0 && !path.equals(item.fileName) && new File(path).exists()) {
        final boolean result = new File(path).delete();
        if (deleteListener != null)
          deleteListener.onDeleted(entry.getKey(), path, result);
      }
    }
  }

  /**
   * Writes the entries to the named private file: their count, then for each its key, file path,
   * downloaded flag, status and position.
   */
  public void save(final Context context, final String filename) throws IOException {
    final List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
    final DataOutputStream os = new DataOutputStream(new BufferedOutputStream(
            context.openFileOutput(filename, Context.MODE_PRIVATE)));
    try {
      os.writeInt(entries.size());
      for (Map.Entry<String, CacheItem> entry : entries) {
        final CacheItem item = entry.getValue();
        os.writeUTF(entry.getKey());
        os.writeUTF(item.fileName != null ? item.fileName : "");
        os.writeBoolean(item.cached);
        os.writeUTF(item.status.name());
        os.writeInt(item.progress);
      }
    } finally {
      os.close();
    }
  }

  /**
   * A map read back from the named private file, with no listeners. A missing file throws
   * FileNotFoundException, a file that save did not write IOException.
   */
  public static AudioCacheMap load(final Context context, final String filename) throws IOException {
    final AudioCacheMap cache = new AudioCacheMap(null);
    final DataInputStream is = new DataInputStream(new BufferedInputStream(
            context.openFileInput(filename)));
    try {
      for (int count = is.readInt(); count > 0; --count) {
        final CacheItem item = new CacheItem();
        final String key = is.readUTF();
        item.fileName = is.readUTF();
        item.cached = is.readBoolean();
        item.status = CacheItem.Status.valueOf(is.readUTF());
        item.progress = is.readInt();
        cache.items.put(key, item);
      }
    } catch (IllegalArgumentException e) {
      throw new IOException(e);
    } finally {
      is.close();
    }
    return cache;
  }
}
