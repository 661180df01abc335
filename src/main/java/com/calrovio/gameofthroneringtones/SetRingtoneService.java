/*
 * An IntentService that handles each request on its worker thread. It reads an AudioItem, an asset
 * folder and a sound type from the extras, with ringtone as the default type. It then opens the
 * track from the assets or from the downloaded file recorded in the "audio_cache.dat" cache. From
 * Android 10 on, the media store creates the row first and the file is written through its URI;
 * before that, the file is written directly and a row pointing at its path is inserted. Every
 * IOException or RuntimeException is caught, so those failures still end in a broadcast.
 */
package com.calrovio.gameofthroneringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track to the shared folder of a sound type (ringtone, notification or alarm), adds it
 * to the media store flagged for that type and makes it the default sound of that type. The
 * outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
  /**
   * All extras and broadcast actions share this prefix, so senders and receivers must use the same
   * strings.
   */
  private static final String PREFIX = "com.appmaker.gameofthroneringtones.SetRingtoneService.";
  private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
  private static final String ACTION_ERROR = PREFIX + "ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    // This starts as ERROR and changes only after the default sound is set, so a thrown exception
    // or a null URI reports ERROR.
    String action = ACTION_ERROR;
    try {
      // A bundled track comes from the playlist's asset folder, a URL track from its download.
      final InputStream in;
      final String name;
      // With folder "tracks" and url "bell.mp3" the asset opened is "tracks/bell.mp3"; with no
      // folder it is "bell.mp3". The url alone becomes the file name.
      if (item.isAsset()) {
        in = getAssets().open(folder != null && folder.length() > 0 ?
                folder + "/" + item.url : item.url);
        name = item.url;
      } else {
        // A missing cache or an undownloaded track throws FileNotFoundException, an IOException,
        // so the request reports ERROR. The name comes from the cached file, not from the URL.
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || !cache.isDownloaded(item.url))
          throw new FileNotFoundException("Not downloaded: " + item.url);
        final File source = new File(cache.getFilePath(item.url));
        in = new FileInputStream(source);
        name = source.getName();
      }
      try {
        // Alarm and notification types get their own folders; any other type, ringtone included,
        // uses the ringtones folder.
        final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                        Environment.DIRECTORY_RINGTONES;
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the file name's extension and can be null when the
        // extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // The media store makes the file in the shared folder, e.g. "Ringtones/bell.wav".
          values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
          values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
          uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
          if (uri != null)
            copy(in, getContentResolver().openOutputStream(uri));
        } else {
          final File dir = Environment.getExternalStoragePublicDirectory(directory);
          // When the folder cannot be made, opening the file below throws and the request reports
          // ERROR.
          dir.mkdirs();
          final File file = new File(dir, name);
          copy(in, new FileOutputStream(file));
          // The file is copied before the insert, so the row's DATA path already points at the
          // complete file.
          values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
          uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri != null) {
          RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
          action = ACTION_RINGTONE_SET;
        }
      } finally {
        // Only the input is closed here, because copy closes the output itself.
        in.close();
      }
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
  }

  /**
   * This copies to the end of the stream and closes out even when a write fails; the caller still
   * owns in.
   */
  private static void copy(final InputStream in, final OutputStream out) throws IOException {
    try {
      final byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1)
        out.write(buffer, 0, count);
    } finally {
      out.close();
    }
  }
}
