package com.calrovio.gameofthroneringtones;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (issue 6).
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
  }
}
