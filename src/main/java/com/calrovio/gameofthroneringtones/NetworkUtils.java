package com.calrovio.gameofthroneringtones;

/**
 * SKELETON (issue 6).
 */
final class NetworkUtils {
  static boolean isNetworkAvailable() { return true; }
  static boolean isOnline() { return true; }
}
