package com.calrovio.gameofthroneringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map of the private file named by FILENAME and registers it with
 * AudioCacheService under that name. The answer is a local LOADED, FILE_NOT_FOUND, CANCELLED (the
 * service was stopped while reading) or ERROR broadcast that carries the request's extras, so
 * FILENAME and MERGE_AND_DELETE go back with it.
 */
public class AudioCacheLoader extends IntentService {
  private volatile boolean cancelled;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String filename = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FILENAME");
    String action;
    try {
      final AudioCacheMap cache = AudioCacheMap.load(this, filename);
      if (cancelled) {
        action = "com.exampledev.gameofthroneringtones.AudioCacheLoader.broadcast.CANCELLED";
      } else {
        AudioCacheService.putCache(filename, cache);
        action = "com.exampledev.gameofthroneringtones.AudioCacheLoader.broadcast.LOADED";
      }
    } catch (FileNotFoundException e) {
      action = "com.exampledev.gameofthroneringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    } catch (IOException e) {
      action = "com.exampledev.gameofthroneringtones.AudioCacheLoader.broadcast.ERROR";
    }
    final Intent broadcastIntent = new Intent(action);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
  }
}
