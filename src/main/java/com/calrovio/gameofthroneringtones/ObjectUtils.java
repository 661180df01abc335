package com.calrovio.gameofthroneringtones;

final class ObjectUtils {
  private ObjectUtils() {
  }

  /**
   * True when both are null or a equals b.
   */
  static boolean equal(final Object a, final Object b) {
    return a == b || (a != null && a.equals(b));
  }
}
