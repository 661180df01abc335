package com.calrovio.gameofthroneringtones;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (issue 4).
 */
public class SetRingtoneService extends IntentService {
  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
  }
}
