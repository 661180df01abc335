package com.calrovio.gameofthroneringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread again and again, every interval, from start until stop.
 */
final class RepeatingTask {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable task;
  private long interval;
  private final Runnable repeater = new Runnable() {
    @Override
    public void run() {
      task.run();
      handler.postDelayed(this, interval);
    }
  };

  RepeatingTask(final Runnable task) {
    this.task = task;
  }

  void start(final long intervalMilliseconds) {
    stop();
    interval = intervalMilliseconds;
    handler.postDelayed(repeater, interval);
  }

  void stop() {
    handler.removeCallbacks(repeater);
  }
}
