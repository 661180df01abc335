/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and handles cancel requests on the main thread in onStartCommand. Each step writes its
 * PlaylistStatus both to a field and to SharedPreferences, so the static query methods can read it
 * from any component, and results go out as local broadcasts. Loading and expanding replace the
 * static current playlist that expand and save read, so an expand needs a prior load or
 * setCurrentPlaylist. The volatile task fields let cancellation and onDestroy mark work that the
 * worker thread is still doing.
 */
package com.calrovio.gameofthroneringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio408627_PlaylistManager extends IntentService {
  
  /**
   * Shared across service instances and callers; null until a load, an expand or
   * setCurrentPlaylist sets it.
   */
  private static Playlist currentPlaylist;
  
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.Storage loadTask;
  private volatile Playlist.Builder expandTask;
  /**
   * Set only by a cancel request and never cleared, so later load and expand intents handled by
   * this instance report cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audio408627_PlaylistManager() {
    super(Audio408627_PlaylistManager.class.getSimpleName());
  }
  
  private static final String ACTION_PREFIX = "com.appmaker.gameofthroneringtones.Audio408627.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String EXTRA_FILENAME = "com.appmaker.gameofthroneringtones.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.appmaker.gameofthroneringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String EXTRA_FILES_RES_ID = "com.appmaker.gameofthroneringtones.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.appmaker.gameofthroneringtones.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.appmaker.gameofthroneringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.appmaker.gameofthroneringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.appmaker.gameofthroneringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String EXTRA_STATUS = "com.appmaker.gameofthroneringtones.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.appmaker.gameofthroneringtones.PlaylistManager.extra.PLAYLIST_ID";

  private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * A maxAge of 0 turns off the staleness check in loadPlaylist, so a file of any age is accepted;
   * the one-day default applies only when the extra is absent.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio408627_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  static PlaylistStatus getStoredStatus(final ContextWrapper context) {
    // Must match the name built in setStatus: the action prefix without its trailing dot.
    final String prefsName = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1); // Remove '.' at end
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      // Only names written by setStatus are stored here; valueOf throws IllegalArgumentException
      // for any other string.
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isExpanding(final ContextWrapper context) {
    return getStoredStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Preferences outlive the process, so these checks report the last stored status, which may come
   * from an earlier run that never reached a final state.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStoredStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStoredStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A running read or write is marked CANCELLED unless a save is under way, so a save in
    // progress keeps its WRITING state; a pending or running expansion is cancelled.
    if (status != PlaylistStatus.SAVING && loadTask != null
            && (loadTask.state == Playlist.Storage.State.READING
                || loadTask.state == Playlist.Storage.State.WRITING)) {
      loadTask.state = Playlist.Storage.State.CANCELLED;
    }
    if (expandTask != null
            && (expandTask.state == Playlist.Builder.State.PENDING
                || expandTask.state == Playlist.Builder.State.RUNNING)) {
      expandTask.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // IntentService queues intents for a single worker, so cancel is caught here on the main
      // thread to take effect while another request is still running; the intent is still queued
      // and reaches onHandleIntent, where it does nothing.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loadTask != null) {
          loadTask.state = Playlist.Storage.State.CANCELLED;
        }
        if (expandTask != null) {
          expandTask.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(final Intent initialIntent) {
    if (initialIntent != null) {
      final String action = initialIntent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = initialIntent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day
        final long maxAge = initialIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A null or empty filename fails at once with ERROR_LOADING and no file access.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist playlist = loadPlaylist(filename, maxAge);
        // The loaded result is dropped as CANCELLED_LOADING when the cancel flag is set, the
        // storage task reports finished, or an expansion was cancelled.
        if (cancelled || (loadTask != null && loadTask.isFinished())
                || (expandTask != null && expandTask.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before the intent is broadcast.
            Audio408627_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
          }
        } else {
          // The status extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
          // storage ended finished or failed without throwing.
          Intent intent = new Intent();
          intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_STATUS, status.name());
          intent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(intent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change the
        // source during the expansion.
        final Playlist currPlaylist = currentPlaylist;
        if (currPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        Playlist expandedPlaylist = null;
        // Each id must name a string-array resource; getStringArray throws
        // Resources.NotFoundException for the default 0, and nothing here catches it.
        int filesResId = initialIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = initialIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = initialIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = initialIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = initialIntent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this check; savePlaylist then rejects it and reports
        // ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename) &&
                                      initialIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currPlaylist.id);
          return;
        } else if (currPlaylist != null) {
          final Resources res = this.getResources();
          if (res != null) {
            // The builder keeps the current playlist's id, name, folder, categories, options and
            // flags and takes its items from the four resource arrays.
            expandTask = new Playlist.Builder(currPlaylist.id, currPlaylist.name);
            if (expandTask != null) {
              expandTask.folder = currPlaylist.folder;
              expandTask.categories = currPlaylist.categories;
              expandTask.options = currPlaylist.options;
              expandTask.flags = currPlaylist.flags;
              expandedPlaylist = expandTask.withItems(res.getStringArray(filesResId),
                                                         res.getStringArray(titlesResId),
                                                         res.getStringArray(descriptionsResId),
                                                         res.getStringArray(trackTypesResId)).build();              
            }
          }
        }
        // A call to expandTask.cancel() from onStartCommand or onDestroy during the build lands
        // here instead of publishing the result.
        if (expandTask != null && expandTask.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currPlaylist.id);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist before the static field is replaced.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio408627_PlaylistManager.currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
          }
          // The EXPANDED broadcast is sent before the save begins, so a failed save does not undo
          // the expansion.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currPlaylist.id);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, initialIntent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * The storage task is kept in loadTask so cancellation can mark it while reading; the result is
   * non-null only when the task ends neither finished nor failed and the file is fresh enough.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAge) {
    Playlist playlist = null;
    loadTask = new Playlist.Storage();
    if (loadTask != null) {
      try {
        // The time is taken before the load, so reading time does not add to the measured age.
        final long now = System.currentTimeMillis();
        loadTask.load(this, fileName);
        if (!loadTask.isFinished() && loadTask.state != Playlist.Storage.State.FAILED) {
          final long age = (now - loadTask.timestamp);
          // With maxAge > 0, a timestamp in the future (negative age) or older than maxAge is
          // stale. Example: maxAge 86400000 and a file saved 90000000 ms ago give age 90000000 >
          // maxAge, so the status is STALE and the result is null.
          if (maxAge > 0L && (age < 0L || age > maxAge)) {
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = new Playlist(loadTask, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        playlist = null;
      }
    }
    return playlist;
  }
  
  private void savePlaylist(final Playlist playlist, final String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      // Reusing loadTask lets a cancel request or onDestroy see the write, though onDestroy leaves
      // it alone while status is SAVING.
      this.loadTask = new Playlist.Storage(playlist);
      if (this.loadTask == null) {
        return;
      }
      try {
        final Playlist.Storage task = this.loadTask;
        task.state = Playlist.Storage.State.WRITING;
        DataOutputStream os = null;
        try {
          // MODE_PRIVATE writes to the app's private files directory and replaces any existing
          // file of that name.
          os = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName,
                  Context.MODE_PRIVATE)));
          task.write(os);
          task.state = Playlist.Storage.State.DONE;
        } catch (IOException e) {
          task.state = Playlist.Storage.State.FAILED;
          // Rethrown so the outer catch reaches the ERROR_SAVING path.
          throw e;
        } finally {
          // The nested finally closes the stream even if flush throws, and a failure in either
          // also ends in ERROR_SAVING.
          if (os != null) {
            try {
              os.flush();
            } finally {
              os.close();
            }
          }
        }
        
        // SAVED is reported only after the stream is flushed and closed.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty filename, or any IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Writes synchronously with commit on the worker thread, so the stored status is current before
   * the next step or broadcast.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final String prefsName = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1); // Remove '.' at end
    SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Reads the status field, so callers set the failure status first; filename and playlist id are
   * added only when non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
}
