package com.calrovio.gameofthroneringtones;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (issue 6).
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
  }
}
