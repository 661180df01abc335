package com.calrovio.gameofthroneringtones;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {
  private static final AtomicInteger last = new AtomicInteger();

  private RequestCodes() {
  }

  /**
   * A request code not handed out before in this process.
   */
  static int next() {
    return last.incrementAndGet();
  }
}
