package com.calrovio.gameofthroneringtones;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, "/7.html" on the stream's host and
 * port. The page's body is one line of seven fields, e.g. "12,1,40,100,9,128,Now playing": current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and the
 * stream's current name. On an error the listener gets the stream's URL and the error code, and
 * the fallback runs.
 */
class StreamInfoTask extends InfoTask<String, TrackInfo> {
  private final TrackInfoLoader.ResultListener listener;
  private final Runnable fallback;
  private String url;
  private int errorCode;

  StreamInfoTask(final TrackInfoLoader.ResultListener listener, final Runnable fallback) {
    this.listener = listener;
    this.fallback = fallback;
  }

  @Override
  protected TrackInfo doInBackground(final String... urls) {
    url = urls[0];
    try {
      final HttpURLConnection connection =
              (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
      // The server sends the page, not the stream, to a client that names itself a browser.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      try {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          errorCode = -3;
          return null;
        }
        final StringBuilder page = new StringBuilder();
        final Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        final char[] buffer = new char[1024];
        int count;
        while (page.length() < 8192 && (count = reader.read(buffer)) != -1)
          page.append(buffer, 0, count);
        reader.close();
        final TrackInfo info = parse(page.toString());
        if (info == null)
          errorCode = -1;
        return info;
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      errorCode = -2;
      return null;
    }
  }

  /**
   * The status in the page's text, or null when it is not a status page.
   */
  private static TrackInfo parse(final String page) {
    final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7)
      return null;
    final TrackInfo info = new TrackInfo();
    try {
      info.currentListeners = Integer.parseInt(fields[0].trim());
      info.status = Integer.parseInt(fields[1].trim());
      info.peakListeners = Integer.parseInt(fields[2].trim());
      info.maxListeners = Integer.parseInt(fields[3].trim());
      info.listenerLimit = info.maxListeners;
      info.bitrate = Integer.parseInt(fields[5].trim());
    } catch (NumberFormatException e) {
      return null;
    }
    info.name = fields[6].trim();
    return info;
  }

  @Override
  protected void onPostExecute(final TrackInfo info) {
    if (info != null) {
      listener.onResult(info);
    } else {
      listener.onError(url, errorCode);
      fallback.run();
    }
  }
}
