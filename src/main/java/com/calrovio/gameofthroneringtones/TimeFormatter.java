package com.calrovio.gameofthroneringtones;

final class TimeFormatter {
  private TimeFormatter() {
  }

  /**
   * Milliseconds as "m:ss", e.g. 75000 gives "1:15". A negative time reads "0:00".
   */
  static String format(final int milliseconds) {
    final int seconds = Math.max(milliseconds, 0) / 1000;
    return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
  }
}
