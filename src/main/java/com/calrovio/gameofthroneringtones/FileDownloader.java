package com.calrovio.gameofthroneringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, asking for ACCEPT_HEADER and refusing a
 * response whose MIME type is in UNACCEPTABLE_MIME_TYPES. It reports through local DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE)
 * broadcasts that carry the request's extras. The file is written beside TO_PATH and renamed to
 * it once complete, so TO_PATH never holds part of a file. Without OVERWRITE an existing TO_PATH
 * counts as downloaded.
 *
 * CANCEL cancels the downloads of FROM_URI that were requested at or before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
  /**
   * The latest cancel time of each URI.
   */
  private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // A cancel is recorded at once, so the running download and those queued behind it see it.
    if (intent != null && "com.exampledev.gameofthroneringtones.FileDownloader.action.CANCEL".equals(intent.getAction()))
      cancel(intent);
    return super.onStartCommand(intent, flags, startId);
  }

  private static void cancel(final Intent intent) {
    cancelTimes.put(intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FROM_URI"),
            intent.getLongExtra("com.exampledev.gameofthroneringtones.extra.TIMESTAMP", System.currentTimeMillis()));
  }

  private static boolean isCancelled(final String fromUri, final long timestamp) {
    final Long cancelTime = cancelTimes.get(fromUri);
    return cancelTime != null && cancelTime >= timestamp;
  }

  private void broadcast(final Intent request, final String action) {
    final Intent broadcastIntent = new Intent(action);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtras(request);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
  }

  private void broadcastError(final Intent request, final String message) {
    request.putExtra("com.exampledev.gameofthroneringtones.extra.ERROR_MESSAGE", message);
    broadcast(request, "com.exampledev.gameofthroneringtones.FileDownloader.broadcast.ERROR");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if ("com.exampledev.gameofthroneringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      cancel(intent);
      return;
    }
    final String fromUri = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FROM_URI");
    final long timestamp = intent.getLongExtra("com.exampledev.gameofthroneringtones.extra.TIMESTAMP", 0L);
    final File file = new File(intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.TO_PATH"));
    if (isCancelled(fromUri, timestamp)) {
      broadcast(intent, "com.exampledev.gameofthroneringtones.FileDownloader.broadcast.CANCELLED");
      return;
    }
    if (!intent.getBooleanExtra("com.exampledev.gameofthroneringtones.extra.OVERWRITE", false) && file.exists()) {
      broadcast(intent, "com.exampledev.gameofthroneringtones.FileDownloader.broadcast.DOWNLOADED");
      return;
    }
    broadcast(intent, "com.exampledev.gameofthroneringtones.FileDownloader.broadcast.DOWNLOADING");
    final File partFile = new File(file.getPath() + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      final String accept = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.ACCEPT_HEADER");
      if (accept != null)
        connection.setRequestProperty("Accept", accept);
      final int responseCode = connection.getResponseCode();
      if (responseCode / 100 != 2) {
        broadcastError(intent, getString(R.string.unable_to_download, fromUri, "HTTP " + responseCode));
        return;
      }
      // The MIME type without its parameters: "text/html; charset=utf-8" gives "text/html".
      String mimeType = connection.getContentType();
      if (mimeType != null)
        mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
      final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
              "com.exampledev.gameofthroneringtones.extra.UNACCEPTABLE_MIME_TYPES");
      if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
        broadcastError(intent, getString(R.string.unable_to_download, fromUri, mimeType));
        return;
      }
      final long totalBytes = connection.getContentLength();
      long progressBytes = 0;
      long progressTime = 0;
      boolean cancelled = false;
      final InputStream in = connection.getInputStream();
      final OutputStream out = new FileOutputStream(partFile);
      try {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
          if (isCancelled(fromUri, timestamp)) {
            cancelled = true;
            break;
          }
          out.write(buffer, 0, count);
          progressBytes += count;
          // At most two progress reports a second.
          if (System.currentTimeMillis() - progressTime >= 500) {
            progressTime = System.currentTimeMillis();
            intent.putExtra("com.exampledev.gameofthroneringtones.extra.PROGRESS_BYTES", progressBytes);
            intent.putExtra("com.exampledev.gameofthroneringtones.extra.TOTAL_BYTES", totalBytes);
            broadcast(intent, "com.exampledev.gameofthroneringtones.FileDownloader.broadcast.PROGRESS");
          }
        }
      } finally {
        out.close();
        in.close();
      }
      if (cancelled) {
        partFile.delete();
        broadcast(intent, "com.exampledev.gameofthroneringtones.FileDownloader.broadcast.CANCELLED");
        return;
      }
      if (!partFile.renameTo(file))
        throw new IOException(file.getPath());
      broadcast(intent, "com.exampledev.gameofthroneringtones.FileDownloader.broadcast.DOWNLOADED");
    } catch (IOException e) {
      partFile.delete();
      broadcastError(intent, getString(R.string.unable_to_download, fromUri, e.getMessage()));
    } finally {
      if (connection != null)
        connection.disconnect();
    }
  }
}
