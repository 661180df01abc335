package com.calrovio.gameofthroneringtones;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (issue 6).
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
  }
}
