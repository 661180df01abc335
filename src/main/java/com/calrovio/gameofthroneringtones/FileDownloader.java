package com.calrovio.gameofthroneringtones;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (issue 6).
 */
public class FileDownloader extends IntentService {
  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
  }
}
