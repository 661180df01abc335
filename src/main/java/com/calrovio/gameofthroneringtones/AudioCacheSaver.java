package com.calrovio.gameofthroneringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the private file of
 * that name. The answer is a local SAVED, CANCELLED (no map is registered under the name any more,
 * or the service was stopped) or ERROR broadcast with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
  private volatile boolean cancelled;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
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
    final String filename = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FILENAME");
    final AudioCacheMap cache = AudioCacheService.getCache(filename);
    String action;
    if (cache == null || cancelled) {
      action = "com.exampledev.gameofthroneringtones.AudioCacheSaver.broadcast.CANCELLED";
    } else {
      try {
        cache.save(this, filename);
        action = "com.exampledev.gameofthroneringtones.AudioCacheSaver.broadcast.SAVED";
      } catch (IOException e) {
        action = "com.exampledev.gameofthroneringtones.AudioCacheSaver.broadcast.ERROR";
      }
    }
    final Intent broadcastIntent = new Intent(action);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.exampledev.gameofthroneringtones.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
  }
}
