/*
 * Dismisses the progress dialog and shows the unable_to_get_track_info string as a long toast,
 * with audio serving as the toast's Context.
 */
package com.calrovio.gameofthroneringtones;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
  private final Audio408627 audio;
  UnableToGetInfoRunnable(final Audio408627 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(Audio408627.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
