package com.calrovio.gameofthroneringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  interface DeleteCallback {
    void onDeleted(boolean result);
  }

  private final DeleteCallback callback;

  FileDeleteTask(final DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(final String... paths) {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(final Boolean result) {
    callback.onDeleted(result);
  }
}
