package com.calrovio.gameofthroneringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network, from the ConnectivityManager of the application context that
 * AudioCacheService hands over when it is created. Before that nothing is known, and both checks
 * say no.
 */
final class NetworkUtils {
  private static Context context;

  private NetworkUtils() {
  }

  static void setContext(final Context context) {
    NetworkUtils.context = context.getApplicationContext();
  }

  private static NetworkInfo getActiveNetworkInfo() {
    if (context == null)
      return null;
    final ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager != null ? manager.getActiveNetworkInfo() : null;
  }

  /**
   * True when a network is connected or connecting.
   */
  static boolean isNetworkAvailable() {
    final NetworkInfo info = getActiveNetworkInfo();
    return info != null && info.isConnectedOrConnecting();
  }

  /**
   * True when a network is connected.
   */
  static boolean isOnline() {
    final NetworkInfo info = getActiveNetworkInfo();
    return info != null && info.isConnected();
  }
}
