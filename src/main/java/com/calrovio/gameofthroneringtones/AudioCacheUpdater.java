package com.calrovio.gameofthroneringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the one AudioCacheService works on. The map registered under that name is used, else the
 * file's, else a new one; the result is written to the file. The answer is a local SAVED,
 * CANCELLED (the service was stopped) or ERROR broadcast that carries the request's extras, so
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with it.
 */
public class AudioCacheUpdater extends IntentService {
  private volatile boolean cancelled;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // Started with startForegroundService, so it works in the foreground.
    startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.status_saving_cache))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
    final String filename = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.KEY");
    String action;
    try {
      AudioCacheMap cache = AudioCacheService.getCache(filename);
      if (cache == null) {
        try {
          cache = AudioCacheMap.load(this, filename);
        } catch (FileNotFoundException e) {
          cache = new AudioCacheMap(null);
        }
      }
      cache.setFilePath(key, intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.PATH"));
      cache.setDownloaded(key, true);
      cache.setStatus(key, CacheItem.Status.DOWNLOADED);
      if (cancelled) {
        action = "com.exampledev.gameofthroneringtones.AudioCacheUpdater.broadcast.CANCELLED";
      } else {
        cache.save(this, filename);
        action = "com.exampledev.gameofthroneringtones.AudioCacheUpdater.broadcast.SAVED";
      }
    } catch (IOException e) {
      action = "com.exampledev.gameofthroneringtones.AudioCacheUpdater.broadcast.ERROR";
    }
    final Intent broadcastIntent = new Intent(action);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
  }
}
