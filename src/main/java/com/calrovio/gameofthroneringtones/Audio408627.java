/*
 * Runs a playlist screen that lists audio tracks and drives a bound playback service and a bound
 * download-cache service. The list comes from one of two places: onCreate builds it straight from
 * resource arrays, or a playlist manager service loads or expands it and reports back through
 * local broadcasts. PlaylistManagerReceiver then stores the list, hands it to the playback service
 * with syncPlaylist, redraws the adapter and starts a cache pass. Buttons, options and per-row
 * context menus send intents to the services, and the context menu can also set a track as
 * ringtone, notification or alarm sound after permission steps. onStart binds the services and
 * registers the receivers; onStop undoes both.
 */
package com.calrovio.gameofthroneringtones;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the controller views, and also the adapter's
 * row-click and row-context-menu listener; refreshAdapter passes this three times into the
 * PlaylistAdapter constructor.
 */
public class Audio408627 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Request codes for requesting permissions:
     */
    private static final int REQUEST_RINGTONE = 1;
    /**
     * The three permission codes also mean the sound type: requestSetSound maps them to the
     * RingtoneManager types, onRequestPermissionsResult switches on them, and they equal the
     * context-menu group ids 1, 2 and 3 that start each request.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request codes for requesting actions:
     */
    private static final int REQUEST_SETTINGS = 50;
    /**
     * Dialog codes.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * The context menu's track info item shows this progress dialog. onPrepareDialog starts the
     * info task for pendingItem, and showTrackInfo later removes this dialog and shows
     * DIALOG_TRACK_INFO in its place.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The model for this view.
     */
    private Playlist playlist;
    /**
     * Set true in onRetainCustomNonConfigurationInstance when the activity is destroyed for a
     * configuration change, so onDestroy and onUserLeaveHint leave playback running; onPause
     * resets it to false.
     */
    private boolean configChanging;

    /**
     * Widgets on the audio controller.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to restore the list scroll position in refreshAdapter and to read the first fully
     * visible row in saveListIndex, both under the preference key listIndex.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * onStop sets this to null and onStart finds it again, so the receiver and progressUpdater
     * check it for null before each use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Found lazily by setStatusText and set to null by playTrack and onStop, so the next status
     * text looks the view up again.
     */
    private TextView trackTitleView;

    /**
     * The action bar refresh action button:
     */
    private MenuItem refreshItem;
    /**
     * True when showRefreshing ran before the refresh menu item existed; onCreateOptionsMenu then
     * expands the item once it has been inflated. It is saved and restored with the instance
     * state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. onCreate sets it from whether
     * the playlist can be expanded, and it survives recreation through the saved state.
     */
    private boolean needRefresh;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate; it stays -1
     * when the class is not listed. The share actions pass it to ActivityTitles.getTitle as a
     * fallback text.
     */
    int activityIndex = -1;

    /**
     * Media file that was requested, pending permission request result.
     */
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this carries a set-as-sound request across the permission
     * dialog, the system settings screen and the permission result. The value -1 means no request
     * is waiting, and every way out of the flow resets both fields to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * The error toast (if there is one):
     */
    private Toast toast = null;

    private int unsetRequestA = -536870913;
    private int unsetRequestB = -536870913;

    /**
     * Taken from the binder in audioServiceConnection and set to null in onDestroy, so most
     * methods check it for null before use.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack do not bind a second time while a bind is still waiting.
     */
    private boolean serviceBindRequested = false;

    /**
     * Broadcast receiver to get state updates from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are dropped unless the service is playing this activity's playlist, so
            // playback of another list never moves this screen's seek bar, time or rows.
            if (!isPlayingPlaylist())
                return;
            if ("com.appmaker.gameofthroneringtones.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra(
                        "com.appmaker.gameofthroneringtones.extra.STATE");
                intent.getIntExtra(
                        "com.appmaker.gameofthroneringtones.extra.PLAYER_TYPE",
                        0);
                // Redraws every row so each one reads its playback state again after the state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                // The progress chain is posted again on every change: it shows the position once
                // and goes on only while playing. The current time blinks while paused.
                if (seekBar != null) {
                    // Removing before posting keeps at most one progressUpdater chain running,
                    // even when several state changes arrive in a row.
                    seekBar.removeCallbacks(progressUpdater);
                    seekBar.post(progressUpdater);
                }
                // The state extra carries an enum name, so it is compared with the name string.
                // PAUSED starts the blinker with a 500 ms period; any other state stops it and
                // forces the time view visible, so it cannot stay hidden halfway through a blink.
                if (Playlist.PlaybackState.PAUSED.name().equals(state)) {
                    timeBlinker.start(500L);
                } else {
                    timeBlinker.stop();
                    if (currentTimeView != null)
                        currentTimeView.setVisibility(View.VISIBLE);
                }
            } else if ("com.appmaker.gameofthroneringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null)
                    return;
                // The position both fills the seek bar and, after formatting, the current time
                // text, so the two always show the same value.
                final int position = intent.getIntExtra(
                        "com.appmaker.gameofthroneringtones.extra.SEEK_POSITION", 0);
                // With no DURATION extra, the seek bar keeps its current maximum.
                seekBar.setMax(intent.getIntExtra(
                        "com.appmaker.gameofthroneringtones.extra.DURATION", seekBar.getMax()));
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView =
                            findViewById(R.id.time_current);
                }
                if (currentTimeView != null)
                    currentTimeView.setText(TimeFormatter.format(position));
            } else if ("com.appmaker.gameofthroneringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                // Nothing to update.
            } else if ("com.appmaker.gameofthroneringtones.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.appmaker.gameofthroneringtones.broadcast.ERROR".equals(action)) {
                // The message goes into the track title view through setStatusText, which also
                // keeps it in statusText so it returns after recreation.
                final String errorMessage = intent.getStringExtra(
                        "com.appmaker.gameofthroneringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    /**
     * Created and registered in onStart only when null, and unregistered and set back to null in
     * onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for the two actions of the ringtone service; both are received without
            // changing anything on screen.
            final String action = intent.getAction();
            if ("com.appmaker.gameofthroneringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set
            } else if ("com.appmaker.gameofthroneringtones.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set from the binder when the cache service connects; startCacheTask and the context menu
     * read it.
     */
    private AudioCacheService audioCacheService;
    /**
     * startCacheTask requires this flag, so no cache pass starts before the cache service has
     * connected or after it has disconnected.
     */
    private boolean cacheBound;
    /**
     * Stops onStart from binding the cache service twice; onStop resets it when it unbinds.
     */
    private boolean cacheBindRequested;
    private CacheMonitor cacheMonitor;
    /**
     * The most recent cache pass. startCacheTask keeps a second pass from starting while this one
     * is pending or running, and onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * On connect, points the cache service at the file audio_cache.dat, merges an older
     * per-activity cache file into it, and then runs a cache pass.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder binder) {
                    // The binder is a ServiceBinder whose serviceRef leads to the service
                    // instance.
                    audioCacheService =
                            (AudioCacheService)((ServiceBinder)binder)
                                    .serviceRef.get();
                    cacheBound = true;
                    AudioCacheService service = audioCacheService;
                    String cacheFilename = "audio_cache.dat";
                    if (cacheFilename.length() > 0) {
                        // With a cache map already in memory, the file is switched only if it
                        // differs from the current one. With no current name it is set with true;
                        // otherwise the current file is saved, its static entry is cleared with
                        // putCache(name, null), and the switch passes false. With no map at all,
                        // it is set with false.
                        if (service.cacheMap != null) {
                            if (!cacheFilename.equals(service.currentFilename)) {
                                if (service.currentFilename == null ||
                                        service.currentFilename.length() <= 0) {
                                    service.setCurrentFile(cacheFilename, true);
                                } else {
                                    service.saveCache(
                                            service.currentFilename);
                                    AudioCacheService.putCache(service.currentFilename, null);
                                    service.setCurrentFile(cacheFilename, false);
                                }
                            }
                        } else {
                            service.setCurrentFile(cacheFilename, false);
                        }
                    }
                    String oldCache = "Audio408627_cache.dat";
                    // The merge runs only when the old file exists and is not already the current
                    // file. This keeps the loader from merging a file into itself and deleting it.
                    if (oldCache.length() > 0 &&
                            !AudioCacheService.isNotFound(service, oldCache) &&
                            !oldCache.equals(service.currentFilename)) {
                        // Merge the old cache into the app's
                        // default filename, then delete the old one.
                        Intent loadIntent =
                                new Intent(service,
                                        AudioCacheLoader.class);
                        loadIntent.putExtra(
                                "com.exampledev.gameofthroneringtones.extra.FILENAME",
                                oldCache);
                        loadIntent.putExtra(
                                "com.exampledev.gameofthroneringtones.extra.MERGE_AND_DELETE",
                                true);
                        // The loader is started through the service's own context and runs as a
                        // separate service; the cache pass below does not wait for it.
                        service.startService(loadIntent);
                    }
                    // The cache pass checks the list against the service it now has.
                    startCacheTask();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the flag is cleared here, and audioCacheService keeps its reference.
                    // startCacheTask checks cacheBound, so no new pass starts until the service
                    // connects again.
                    cacheBound = false;
                    cacheMonitor = null;
                }
            };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each LOADED broadcast from the cache service asks for a pass. startCacheTask ignores
            // it while the list is missing or a pass is still running.
            startCacheTask();
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Broadcast receiver to get state updates from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // wasPlayingPlaylist is worked out before playlist is replaced, because isSameAs must
            // compare the service's list with the old one. A service with no list at all also
            // counts as playing this list.
            if ("com.appmaker.gameofthroneringtones.Audio408627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Playlist was loaded
                boolean wasPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences before the new list takes over, so the
                // loaded list keeps the user's repeat setting rather than whatever the saved file
                // held.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList =
                        Audio408627_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the old list and adapter as they were.
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // Writes the loaded list back through the playlist manager, after its repeat
                    // and shuffle modes have been overwritten above.
                    savePlaylist();
                    // syncPlaylist may already have handed the list to the service. This second
                    // step makes sure the service holds it whenever it was playing this list or
                    // had none.
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    startCacheTask();
                }
            } else if ("com.appmaker.gameofthroneringtones.Audio408627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Playlist wasn't loaded
                refreshPlaylist();
            } else if ("com.appmaker.gameofthroneringtones.Audio408627.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Playlist was expanded
                boolean wasPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList =
                        Audio408627_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // No savePlaylist call is made here, because refreshPlaylist sends
                    // SAVE_AFTER_EXPANDING with the expand request.
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    startCacheTask();
                }
                // Runs even when no new list arrived, so the refresh spinner always stops after an
                // expand result.
                hideRefreshing();
            } else if ("com.appmaker.gameofthroneringtones.Audio408627.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Playlist was saved
            } else if ("com.appmaker.gameofthroneringtones.Audio408627.PlaylistManager.broadcast.ERROR".equals(action)) {
                String string =
                        intent.getStringExtra(
                                "com.appmaker.gameofthroneringtones.PlaylistManager.extra.STATUS");
                if (string != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Of the listed statuses only ERROR_EXPANDING has an
                    // effect: it stops the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(string);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Created and registered in onStart only when null, and unregistered and set back to null in
     * onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One checker shared by all instances; isParentReachable asks it with the key material.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    private static boolean defaultFlag = true;

    /**
     * Obtained in onCreate, before onStart registers the four receivers with it; onStop
     * unregisters them through the same instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * isDifferentFromLastBad compares a live stream URL against this value, and onPrepareDialog
     * fetches stream info only when they differ. It is saved under LastBad7Html so it survives
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * The track whose info is being fetched. The context menu sets it, onPrepareDialog reads it,
     * and showTrackInfo or a cancel clears it. It is saved as the parcelable GettingTrackInfo, so
     * a recreated activity shows the progress dialog and fetches again.
     */
    AudioItem pendingItem;
    private int toolbarSwatch;
    /**
     * Mirrors the last text passed to setStatusText so onCreate can show it again after
     * recreation.
     */
    private String statusText;

    /**
     * Shows the service's playback position, then posts itself again one second later while the
     * service is playing. Once playback stops the chain ends, and only a new STATE_CHANGED
     * broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            // A position of -1 means the service has no position. The seek bar is given -1, which
            // ProgressBar clamps to its minimum, and the time reads 0:00.
            final int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView =
                            findViewById(R.id.time_current);
                }
                if (currentTimeView != null)
                    currentTimeView.setText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView =
                            findViewById(R.id.time_current);
                }
                if (currentTimeView != null)
                    currentTimeView.setText("0:00");
            }
            // Example: while playing, it runs at about 0 ms, 1000 ms, 2000 ms and so on; the first
            // run after pause reads the position once and schedules nothing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Flips the current time view between visible and invisible on each tick. The receiver starts
     * it with a 500 ms period on PAUSED, and onStop and other states stop it.
     */
    private RepeatingTask timeBlinker = new RepeatingTask(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        // The toggle changes only while the view exists, so a blink that runs
                        // before the view is found does not skip a phase.
                        if (timeVisibilityToggle)
                            currentTimeView.setVisibility(View.VISIBLE);
                        else
                            currentTimeView.setVisibility(View.INVISIBLE);
                        timeVisibilityToggle = !timeVisibilityToggle;
                    }
                }
            }
    );

    /**
     * True while the track info dialog is up. The dialog's OK and cancel listeners clear it, and
     * it is saved so a recreated activity restores the open dialog's content.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description area. onSaveInstanceState reads it from the live view,
     * onPrepareDialog applies it, and showTrackInfo and recordTrackInfoView reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo sets it to null once a result is shown.
     */
    InfoTask trackInfoTask;

    /**
     * Turns an info task result into the track info dialog. The work is posted to the handler, so
     * the dialogs are changed on the main thread whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        // The progress dialog is removed before the info dialog is shown, so the two dialogs never
        // stand on top of each other.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // The shared TrackInfo.empty() instance is matched by identity and treated
                    // like null. Example: title Winter with stream name Live gives Winter, two
                    // line breaks, then Live; an empty name leaves just Winter.
                    if (trackInfo != null &&
                            trackInfo != TrackInfo.empty()) {
                        // The system line separator joins the title and the five stream lines.
                        String crlf = System.getProperty("line.separator");
                        if (trackInfo.getName().length() > 0)
                            trackInfoTitle = item.title +
                                    crlf + crlf + trackInfo.getName();
                        else
                            trackInfoTitle = item.title;
                        // Builds five lines: online or offline from status, current listeners out
                        // of the limit, peak listeners, maximum listeners, and bitrate, each
                        // filled into its format string.
                        shoutcast =
                                getString(trackInfo.status != 0 ?
                                                R.string.
                                                        metadata_status_online :
                                                R.string.
                                                        metadata_status_offline) +
                                        crlf +
                                        getString(R.string.
                                                        metadata_current_listeners,
                                                trackInfo.currentListeners,
                                                trackInfo.listenerLimit) +
                                        crlf +
                                        getString(R.string.
                                                        metadata_peak_listeners,
                                                trackInfo.peakListeners) +
                                        crlf +
                                        getString(R.string.
                                                        metadata_max_listeners,
                                                trackInfo.maxListeners) +
                                        crlf +
                                        getString(R.string.
                                                        metadata_bitrate,
                                                trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always set empty here, so onPrepareDialog hides
                    // those three sections for every result shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Builds the share text for one item. Example: title Winter, no artist, album A, year 2011
     * gives Winter (A, 2011); with a shareable URL, a space and the URL follow. An item without a
     * title is described by its URL alone.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the parts that are present go inside the parentheses, joined by a comma and
                // a space. With none of them present, the title stands alone with no empty
                // parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    s = title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum)
                            s += ", " + album;
                        if (hasYear)
                            s += ", " + year;
                    } else {
                        if (hasAlbum) {
                            s += album;
                            if (hasYear)
                                s += ", " + year;
                        } else {
                            if (hasYear)
                                s += year;
                        }
                    }
                    s += ")";
                } else {
                    s = title;
                }
                if (item.hasShareableUrl()) {
                    if (s.length() > 0)
                        s += " ";
                    s += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0)
                    s = item.url;
            }
        }
        // Even an empty description goes through the listening_to format, so the result always
        // comes from that format string.
        return getString(R.string.listening_to, s);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE turns the
     * result false. onCreateItemContextMenu uses it to hide the ringtone entry, and setAsSound
     * uses it to refuse ringtones.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }
        return result;
    }

    /**
     * Each flag gates both the menu entry in onCreateItemContextMenu and the handler in
     * onContextItemSelected; all of them start out true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Returns the label for a RingtoneManager type, used to fill the setAsSound error toasts.
     */
    private String soundTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Any type other than RINGTONE, NOTIFICATION or ALARM throws, so callers must pass
                // one of those three.
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * From Android M on, changing system sounds needs the WRITE_SETTINGS special access, checked
     * with Settings.System.canWrite; earlier versions grant it at install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * First step when write-settings access is missing. The request is stored, and a positive
     * answer opens the system screen for this package. onActivityResult then resumes with
     * requestSetSound if access was granted.
     */
    private void requestWriteSettings(int requestCode,
                                      final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI opens the settings page for this app directly,
                                // not the list of all apps.
                                Intent intent =
                                        new Intent(Settings.
                                                ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Canceled or undecided.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a touch outside the dialog drops the stored request just like
                        // the negative button.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument;
     * cancelListener covers a dialog dismissed without a button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener
                                              clickListener,
                                      DialogInterface.OnCancelListener
                                              cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(
                        this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener);
        // Cancel button that shares the click listener
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        // Example: pressing Cancel calls clickListener with BUTTON_NEGATIVE, while pressing Back
        // calls cancelListener instead.
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step: makes sure storage write permission is held before setAsSound runs. If the user
     * denied it before, a rationale dialog comes first; if it is not held, the system is asked; if
     * it is held, the sound is set at once. The result arrives in onRequestPermissionsResult under
     * the same request code.
     */
    private void requestSetSound(final int requestCode,
                                 final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String[] permissions = new String[1];
        permissions[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
        // ContextCompat returns PERMISSION_GRANTED on versions without runtime permissions, so
        // older devices go straight to the else branch.
        if (ContextCompat.checkSelfPermission(
                this, permissions[0]) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, permissions[0])) {
                showPermissionDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the button is pressed;
                                        // it still holds the requestCode stored at the top of this
                                        // method.
                                        ActivityCompat.
                                                requestPermissions(
                                                        Audio408627.this,
                                                        new String[]{
                                                                "android.permission.WRITE_EXTERNAL_STORAGE"},
                                                        pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Canceled or undecided.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        permissions, requestCode);
            }
        } else {
            // Example: REQUEST_NOTIFICATION (2) becomes RingtoneManager.TYPE_NOTIFICATION. Any
            // other code sets nothing.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsSound(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsSound(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsSound(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished here, so the stored values are cleared as the dialog paths
            // do.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in this order: external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and for ringtones the device has phone service. If all pass,
     * SetRingtoneService gets the item, the playlist folder and the type. Each failed check shows
     * its own toast instead.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes; a read-only card fails, because the sound has to be written.
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState))
            // SD card not available. Can't download and set ringtone.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        else if (playlist == null)
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
        else {
            // An index of -1 or any out-of-range index yields no item and the
            // could-not-get-selected-item toast.
            AudioItem item = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // Live streams cannot be set as any sound.
                    Toast.makeText(this,
                            getString(R.string.
                                            unable_to_set_live_stream,
                                    soundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                } else if (!hasPhoneService() &&
                        ringtoneType ==
                                RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The service does the copy and the ringtone change; its outcome comes back as
                    // a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra("com.appmaker.gameofthroneringtones.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.appmaker.gameofthroneringtones.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.appmaker.gameofthroneringtones.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Completes requestSetSound for the three sound codes, acting on the single permission asked
     * for. Any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // A cancelled request returns an empty grantResults array; both that and a denial
                // drop the request silently.
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }
        // Cleared after every result, granted or not, so a later result can never reuse an old
        // track index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The intent carries only the file name, so the list itself is handed over with
     * setCurrentPlaylist just before the manager service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.appmaker.gameofthroneringtones.Audio408627.PlaylistManager.action.SAVE", null,
                this, Audio408627_PlaylistManager.class);
        intent.putExtra("com.appmaker.gameofthroneringtones.PlaylistManager.extra.FILENAME",
                "Audio408627_playlist.json");
        Audio408627_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Loads a saved playlist that is not older than the given age.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Load the saved playlist
        Intent intent = new Intent("com.appmaker.gameofthroneringtones.Audio408627.PlaylistManager.action.LOAD", null,
                this, Audio408627_PlaylistManager.class);
        // All of load, save and expand use the same file name, so an expand with save writes the
        // file that a later load reads.
        intent.putExtra("com.appmaker.gameofthroneringtones.PlaylistManager.extra.FILENAME",
                "Audio408627_playlist.json");
        // The maximum age lets the manager skip a saved list older than the caller allows;
        // onCreate and onRestart pass 86400000 ms, which is one day.
        intent.putExtra("com.appmaker.gameofthroneringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Refresh the playlist by doing a full expand and overwriting the
     * saved playlist.
     */
    private void refreshPlaylist() {
        // The application context is used for the intent. The playlist manager service may outlive
        // this activity, and the result comes back as a broadcast.
        Intent intent = new Intent(
                "com.appmaker.gameofthroneringtones.Audio408627.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio408627_PlaylistManager.class);
        /*
         * Customize the playlist path, repeat and shuffle modes:
         */
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path =
                "Audio408627/playlist_848571_731979_408627";
        expander.type = Playlist.SourceType.MANUAL;
        expander.shuffleMode =
                getShuffleMode();
        expander.repeatMode =
                getRepeatMode();
        expander.className =
                getClass().getName();
        // The expander holds no tracks yet, only path, type, modes and class name; it is placed as
        // the current playlist, and the tracks come from the resource ids below.
        Audio408627_PlaylistManager.
                setCurrentPlaylist(expander.build());
        /*
         * Include the built-in playlist resources:
         */
        intent.putExtra("com.appmaker.gameofthroneringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio408627_track_files);
        intent.putExtra("com.appmaker.gameofthroneringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio408627_track_titles);
        intent.putExtra("com.appmaker.gameofthroneringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio408627_track_descriptions);
        intent.putExtra("com.appmaker.gameofthroneringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio408627_track_types);
        /*
         * Specify the location to save it to:
         */
        intent.putExtra("com.appmaker.gameofthroneringtones.PlaylistManager.extra.FILENAME",
                "Audio408627_playlist.json");
        // With this flag the expanded list is written to the file, which is why the
        // PLAYLIST_EXPANDED branch does not call savePlaylist.
        intent.putExtra(
                "com.appmaker.gameofthroneringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Spins the refresh action, or marks it to spin once the menu exists; hideRefreshing stops
        // it when the result or an expanding error arrives.
        showRefreshing();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * track that the service is on when both lists are the same.
     * @param list the newly loaded playlist.
     */
    private void syncPlaylist(Playlist list) {
        // Does nothing until the service has connected; audioServiceConnection gives the service a
        // list at connect time.
        if (audioService == null || list == null)
            return;
        // A service with no list simply receives the new one at the end of this method.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            Playlist current = playlist;
            boolean identical;
            // Compares this activity's current list with the service's list field by field,
            // including items. The receivers call this after playlist already points at the new
            // list, so current is the list passed in here.
            if (current != servicePlaylist) {
                identical = current != null &&
                        ObjectUtils.equal(servicePlaylist.path, current.path) &&
                        ObjectUtils.equal(servicePlaylist.id, current.id) &&
                        ObjectUtils.equal(servicePlaylist.className, current.className) &&
                        ObjectUtils.equal(servicePlaylist.folder, current.folder) &&
                        ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) &&
                        ObjectUtils.equal(servicePlaylist.type, current.type) &&
                        ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) &&
                        ObjectUtils.equal(servicePlaylist.expandState, current.expandState) &&
                        ObjectUtils.equal(servicePlaylist.items, current.items) &&
                        ObjectUtils.equal(servicePlaylist.name, current.name);
            } else {
                identical = true;
            }
            // Lists that are not identical are merged only when the service's list isSameAs the
            // new one. Otherwise the method returns without giving the service this list.
            if (!identical) {
                if (!servicePlaylist.isSameAs(list))
                    return;
                // The service's index is trusted only if the item at that index is the item the
                // service is playing; otherwise the index is searched again in the new list.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.isSame(
                        servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    // The search tries an equal item first, then an item whose URL matches
                    // ignoring case. Example: playing song.mp3 and new list [intro.mp3, SONG.MP3]
                    // gives index 1.
                    AudioItem playingItem = audioService.getCurrentItem();
                    index = -1;
                    if (playingItem != null) {
                        // Find the playing item in the new list.
                        if (list.items != null) {
                            for (int i = 0, count = list.items.size();
                                 i < count; ++i) {
                                if (playingItem.equals(list.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        if (index == -1) {
                            // Fall back to matching its URL.
                            String url = playingItem.url;
                            if (list.items != null && url != null) {
                                for (int i = 0, count = list.items.size();
                                     i < count; ++i) {
                                    if (url.equalsIgnoreCase(
                                            list.items.get(i).url)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // An index of -1 or out of range leaves the new list's own current index
                // unchanged.
                if (list.isValidIndex(index))
                    list.setCurrentIndex(index);
            }
            // Copying the state lets the rows of the new list show play or pause for the track the
            // service is on.
            list.playbackState = audioService.getPlaybackState();
        }
        // Player type 1 is set every time the service receives a list from this screen.
        audioService.setPlaylist(list);
        audioService.playerType = 1;
    }

    /**
     * Applies the repeat mode to the service, to the list and to preferences, so the next list
     * loaded or built starts with the same mode. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                              String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        // The same preferences file and key are read by getRepeatMode.
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.appmaker.gameofthroneringtones.SoundBoardActivity",
                        MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        // The options menu passes null and gets no toast; the repeat indicator passes a message.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast object is reused, so fast taps replace its text instead of queuing a
                // toast for each tap.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Reads the saved repeat mode, with OFF as the default name. The list or service values are
     * used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.appmaker.gameofthroneringtones.SoundBoardActivity",
                        MODE_PRIVATE);
        if (sharedPreferences != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Every call returns SEQUENTIAL, because the starting value is not null, so new expanders and
     * loaded lists are given sequential order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Attaches the adapter on first use and afterwards swaps its list. It then scrolls to the
     * saved top row and, once both the list and the service exist, handles an auto-play request.
     */
    void refreshAdapter() {
        if (recyclerView == null)
            return;
        // The adapter is created here instead of in onCreate because it needs the list, which may
        // arrive later through a broadcast.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this,
                            this, playlist));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Example: saveListIndex stored 12 before a refresh, so the rebuilt list scrolls back to
        // row 12; with nothing stored it goes to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int topPosition = preferences.getInt(
                    "listIndex",
                    0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topPosition);
        }
        // Auto-play starts only when the service is stopped, or paused on another list. A paused
        // track of this same list is never restarted.
        if (playlist != null && audioService != null) {
            // autoPlayTrack comes from the launch intent and is cleared after one attempt, whether
            // or not it played, so later refreshes do not replay it.
            if (autoPlayTrack >= 0) {
                // Requested auto-start of a specific track.
                boolean wasPlayingPlaylist =
                        playlist.isSameAs(
                                audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !wasPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoStart) {
                boolean wasPlayingPlaylist =
                        playlist.isSameAs(
                                audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !wasPlayingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request, pendingAutoStart keeps its value, and the method ends
                // here.
                return;
            }
            pendingAutoStart = false;
        }
    }

    /**
     * Runs the cache pass once both the list and the cache service are there, unless a pass is
     * still running: when the cache service connects, when its cache has loaded and when a list
     * arrives.
     */
    void startCacheTask() {
        // A request that finds a pass pending or running is dropped, not queued, so changes made
        // during a pass wait for the next trigger.
        if (playlist == null || !cacheBound ||
                (cacheTask != null && cacheTask.getStatus() != AsyncTask.Status.FINISHED))
            return;
        // AsyncTask instances run only once, so each pass needs a new task.
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Brings cache entries in line with the files on storage and with what the service is playing.
     * It returns true when any entry changed, so the rows are redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by startCacheTask before execute; the pass reads the list and both services through
         * it.
         */
        Audio408627 activity;

        /**
         * Runs on a worker thread and reads the activity's playlist and service fields while the
         * UI may change them; the loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean result = false;
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                String extStorageState = Environment.getExternalStorageState();
                // A read-only card still counts as available, because the pass only checks that
                // files exist.
                boolean sdAvailable =
                        Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(
                                        extStorageState);
                // Queued downloads are restarted only when the network is online.
                boolean networkOnline = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    // Playing and streaming statuses are kept only for the item the service plays
                    // from this list; with another list, every such status is reset below.
                    boolean wasPlayingSelectedPlaylist =
                            activity.playlist.isSameAs(
                                    activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (wasPlayingSelectedPlaylist)
                        playingItem = activity.audioService.getCurrentItem();
                    else
                        playingItem = AudioItem.empty();
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count &&
                            !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.url;
                        // Compares normalized URLs ignoring case. Example: two spellings of the
                        // same URL that normalize to the same text, differing only in letter case,
                        // still count as the same item.
                        final boolean sameItem =
                                playingItem != null && item.url != null &&
                                        playingItem.url != null &&
                                        AudioItem.normalizeUrl(item.url).
                                                equalsIgnoreCase(
                                                        AudioItem.normalizeUrl(
                                                                playingItem.url));
                        // Only URLs known to the cache are examined; tracks never downloaded are
                        // skipped.
                        if (activity.audioCacheService.
                                isCached(url)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.
                                            getItem(url);
                            // An entry marked cached whose file is gone, or whose storage is
                            // unmounted, loses its flag. Example: unmount the card, and every
                            // cached entry is unflagged on the next pass.
                            if (cacheItem.cached) {
                                boolean isCached = sdAvailable &&
                                        (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.
                                                        audioCacheService.
                                                        getFilePath(url))
                                                        .exists());
                                if (!isCached) {
                                    activity.audioCacheService.
                                            setItemFlag(url, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.
                                    DOWNLOADED) {
                                // A DOWNLOADED entry without the flag gets the flag when its file
                                // exists, and is otherwise reset to READY.
                                boolean isCached = sdAvailable &&
                                        (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.
                                                        audioCacheService.getFilePath(
                                                        url))
                                                        .exists());
                                if (isCached) {
                                    activity.audioCacheService.
                                            setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.
                                            setItemStatus(url,
                                                    CacheItem.Status.READY);
                                }
                                result = true;
                            }
                            CacheItem.Status state = cacheItem.status;
                            // Live streams are never downloaded, even if queued.
                            if (networkOnline &&
                                    state == CacheItem.Status.QUEUED) {
                                // Restart requests that were queued, but
                                // don't download live streams.
                                if (item.isDownloadable() &&
                                        !item.trackType.isLiveStream())
                                    activity.audioCacheService.
                                            startDownload(item.url);
                            } else if ((state == CacheItem.Status.PLAYING ||
                                    state == CacheItem.Status.STREAMING) &&
                                    (!wasPlayingSelectedPlaylist ||
                                            !sameItem)) {
                                // Example: the service moved from track 2 to track 3, so track 2's
                                // leftover PLAYING status becomes STOPPED.
                                activity.audioCacheService.
                                        setItemStatus(url,
                                                CacheItem.Status.STOPPED);
                                result = true;
                            }
                        }
                        // Mark the item the service is on with its
                        // current playback state.
                        if (!wasPlayingSelectedPlaylist || !sameItem)
                            continue;
                        // A streaming source is marked STREAMING and a local file PLAYING; a
                        // paused service marks PAUSED, and a stopped one leaves the status as it
                        // is.
                        if (activity.audioService.isPlaying()) {
                            activity.audioCacheService.
                                    setItemStatus(url,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.Status.STREAMING :
                                                    CacheItem.Status.PLAYING);
                            result = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.
                                    setItemStatus(url, CacheItem.Status.PAUSED);
                            result = true;
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run and no playback status
                    // is touched.
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count &&
                            !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.url;
                        if (activity.audioCacheService.isCached(url)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.
                                            getItem(url);
                            if (cacheItem.cached) {
                                boolean isCached = sdAvailable &&
                                        (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.
                                                        audioCacheService.
                                                        getFilePath(url))
                                                        .exists());
                                if (!isCached) {
                                    activity.audioCacheService.
                                            setItemFlag(url, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.
                                    DOWNLOADED) {
                                boolean isCached = sdAvailable &&
                                        (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.
                                                        audioCacheService.
                                                        getFilePath(url))
                                                        .exists());
                                if (isCached) {
                                    activity.audioCacheService.
                                            setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.
                                            setItemStatus(url,
                                                    CacheItem.Status.READY);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            // AsyncTask here is untyped, so the flag is boxed as an Object and cast back in
            // onPostExecute.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean)object;
            // Rows are redrawn only when an entry changed, so a pass that changed nothing causes
            // no redraw.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Sends the service a stop intent when the user leaves, for example with the Home button,
     * unless the activity is only being recreated.
     */
    @Override
    protected void onUserLeaveHint() {
        // Stop playing when the user leaves the activity.
        if (audioService != null && !configChanging) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(),
                        null, this,
                        audioService.getClass()));
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the content ad in its layout after the superclass's delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.setupContentAd(this,
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Created while the activity is being built on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    /**
     * The rotation at creation time. onPause compares it with the current one: a change means a
     * rotation and playback is kept. Example: created at ROTATION_0 and paused at ROTATION_90, so
     * no stop is sent.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no swatch, and the last good value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchId, int position) {
        if (swatchId != -1)
            toolbarSwatch = swatchId;

    }

    /*
     * Toggled by the blinker to show and hide the current time.
     */
    private boolean timeVisibilityToggle = false;

    /**
     * When the service connects, gives it this screen's list if it has none, or adopts its list
     * when it is the same one. A different list that is still playing is left alone. Then any
     * auto-play request is served.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder binder) {
                    audioService = (AudioService)((ServiceBinder)binder).
                            serviceRef.get();
                    serviceBound = true;

                    // With no list yet, the connection only records the service; refreshAdapter
                    // serves auto-play once the list arrives.
                    if (playlist == null || audioService == null)
                        return;
                    // Was there a playlist playing before the UI activity was
                    // restarted?
                    final Playlist loadedPlaylist =
                            audioService.getPlaylist();
                    // A list with zero tracks counts as no list, so it is replaced.
                    if (loadedPlaylist == null ||
                            loadedPlaylist.getCount() == 0) {
                        // No, so set the current playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setStartPaused(false);
                    } else {
                        // Yes, so use the playlist that was playing before.
                        if (playlist.isSameAs(
                                loadedPlaylist)) {
                            // Adopting the service's object lets the adapter show the service's
                            // current index and state directly.
                            playlist = loadedPlaylist;
                            audioService.playerType = 1;
                            audioService.setStartPaused(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)
                                    recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                    // Here a requested track plays even if the service is busy, unlike in
                    // refreshAdapter, which first checks that the service is stopped or on another
                    // list.
                    if (autoPlayTrack >= 0) {
                        // Requested auto-start of a specific track.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoStart = false;
                    } else if (pendingAutoStart) {
                        playTrack(0);
                        pendingAutoStart = false;
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };

    /**
     * Asks for track 0 to start once the list and service exist; onCreate sets it false.
     */
    private boolean pendingAutoStart;

    /**
     * Marks the track as current, then starts it through the service with its index. If the
     * service is not bound it binds again with the same intent. Nothing is sent while the item or
     * the service is missing, though the index is still set.
     */
    private void playTrack(int trackIndex) {
        // Play the track.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioItem item = null;
        // The item is read from the adapter's list, which refreshAdapter keeps equal to playlist.
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null)
            item = adapter.playlist.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setStartPaused(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.appmaker.gameofthroneringtones.extra.TRACK_INDEX",
                    trackIndex);
            startService(intent);
            // Forces setStatusText to look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Returns true if the audio service is playing this activity's playlist.
     */
    private boolean isPlayingPlaylist() {
        // The receiver, prev and next, and the context menu use this to tell whether the service
        // is on this screen's list.
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Controller buttons. Play, pause and stop go to the service. Prev and next step the service
     * only while it plays this list; otherwise they move the list's own index, so Play starts the
     * chosen track. Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        final int id = v.getId();
        if (id == R.id.play) {
            // Play hands this list to the service first, so it also takes over playback from any
            // other list.
            if (audioService != null) {
                // Play the currently selected track
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Without a list, track 0 is requested.
                intent.putExtra("com.appmaker.gameofthroneringtones.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.appmaker.gameofthroneringtones.extra.PLAYER_TYPE",
                        1);
                startService(intent);
                sendSoundboardEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                // Stepping without the service only moves the highlighted row; no sound is played.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Example: with ONE_TRACK stored, a tap saves ALL_TRACKS and shows the repeating-all
            // toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Handles repeat, share, stop, go-to-track and refresh options. Anything returning false,
     * including both shuffle items and repeat without a list, is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Menu repeat changes show no toast; the check mark updated in
                // onPrepareOptionsMenu is the only feedback.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                } else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                result = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Shares the service's now-playing text while it is active, otherwise the description
            // of the list's current item, and finally the activity title through listening_to.
            case R.id.share: {
                String text = "";
                if (audioService != null &&
                        audioService.isActive()) {
                    // Use what audio the user is listening to right now.
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(
                                    getString(R.string.no_track))) {
                        text = getString(
                                R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.url;
                    }
                } else {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }
                // Falls back to the title of the activity at activityIndex.
                if (text.length() == 0) {
                    String stationName = ActivityTitles.getTitle(this,
                            activityIndex);
                    text = getString(R.string.listening_to,
                            stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.refresh:
                // Storing the scroll position first lets refreshAdapter scroll back to it once the
                // expanded list arrives.
                saveListIndex();
                refreshPlaylist();
                sendSoundboardEvent();
                getActivityTitleForAnalytics();
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            if (super.onOptionsItemSelected(item))
                result = true;
        }
        return result;
    }

    /**
     * Stores the first fully visible row in this activity's own preferences; refreshAdapter
     * scrolls back to it.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int topPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so 0 is stored.
            if (topPosition == -1)
                topPosition = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex",
                            topPosition);
                    editor.commit();
                }
            }
        }
    }

    private static String sendSoundboardEvent() {
        return "Soundboard".toLowerCase() +
                "_event";
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        sendSoundboardEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. The group id picks the action and the item id carries the row position,
     * which is how onContextItemSelected finds the row. Example: a paused current track at row 2
     * offers resume (15), pause (16), stop (17) and clear position (18).
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry is left out on devices without phone service.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1,
                    position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2,
                    position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3,
                    position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
        // Track info is always offered; onContextItemSelected handles group 6 before its switch.
        menu.add(6, position, 0,
                R.string.audio_context_menu_track_info);
        // Groups 11 to 19 are offered when their handlers in onContextItemSelected would act.
        if (item != null && item.isDownloadable() &&
                !item.trackType.isLiveStream()) {
            menu.add(11, position, 0,
                    R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0,
                    R.string.audio_context_menu_download);
        }
        // The cache status is read only when the cache service and its map exist; otherwise it is
        // null and the cancel entry is left out.
        CacheItem.Status cacheStatus = item != null &&
                audioCacheService != null && audioCacheService.cacheMap != null ?
                audioCacheService.cacheMap.getItem(item.url).status : null;
        if (cacheStatus == CacheItem.Status.QUEUED ||
                cacheStatus == CacheItem.Status.DOWNLOADING) {
            menu.add(13, position, 0,
                    R.string.audio_context_menu_cancel_download);
        }
        // Play and pause entries need the service, since their handlers send intents to it.
        if (audioService != null) {
            // A row is current only when the service is on this list and the row is the list's
            // current index.
            boolean current = playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position);
            if (current && audioService.isPaused()) {
                menu.add(15, position, 0,
                        R.string.audio_context_menu_resume);
            } else {
                menu.add(14, position, 0,
                        R.string.audio_context_menu_play);
            }
            if (current) {
                menu.add(16, position, 0,
                        R.string.audio_context_menu_pause);
                menu.add(17, position, 0,
                        R.string.audio_context_menu_stop);
            }
            // Clear position is offered for the current track, or for any track while the cache
            // service is bound.
            if (current || audioCacheService != null) {
                menu.add(18, position, 0,
                        R.string.audio_context_menu_clear_position);
            }
        }
        // Delete download is offered only when the cache service reports a file for the URL.
        if (item != null && audioCacheService != null &&
                audioCacheService.hasFile(item.url)) {
            menu.add(19, position, 0,
                    R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Dispatches a chosen row action. The position comes from the item id, and -1 hands the item
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        final int groupId = item.getGroupId();
        AudioItem audioItem;
        // The dialog's onPrepareDialog starts the info fetch for pendingItem.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // Sound items go through write-settings access first and storage permission second,
        // whichever of them is still missing.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestSetSound(REQUEST_RINGTONE, position);
                    else
                        requestWriteSettings(REQUEST_RINGTONE, position);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestSetSound(REQUEST_NOTIFICATION, position);
                    else
                        requestWriteSettings(REQUEST_NOTIFICATION, position);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestSetSound(REQUEST_ALARM, position);
                    else
                        requestWriteSettings(REQUEST_ALARM, position);
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String text = describeItem(shareItem);
                            if (text.length() == 0) {
                                String stationName = ActivityTitles.
                                        getTitle(this, activityIndex);
                                text = getString(R.string.listening_to,
                                        stationName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 11:
                // Download, then play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Don't support recording live streams.
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.trackType.isLiveStream()) {
                        // Two separate request codes keep the play PendingIntent and the nested
                        // playlist-load PendingIntent from replacing each other or earlier ones.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        // The play intent names SoundboardService directly and carries the list
                        // id, manager prefix and a load intent for the playlist file, so playback
                        // can start after the download without this activity.
                        Intent playIntent = new Intent(
                                "com.appmaker.gameofthroneringtones.audio.action.PLAY",
                                null, this, SoundboardService.class);
                        playIntent.putExtra("com.appmaker.gameofthroneringtones.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.appmaker.gameofthroneringtones.extra.PLAYER_TYPE",
                                1);
                        if (playlist != null)
                            playIntent.putExtra("com.appmaker.gameofthroneringtones.extra.PLAYLIST_ID",
                                    playlist.id);
                        playIntent.putExtra("com.appmaker.gameofthroneringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio408627_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.appmaker.gameofthroneringtones.extra.TITLE",
                                    title);
                        Intent loadIntent =
                                Audio408627_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio408627_playlist.json");
                        playIntent.putExtra("com.appmaker.gameofthroneringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(
                                        this,
                                        requestCode, playIntent,
                                        0);
                        // Without a PendingIntent the download is not started, and a toast reports
                        // it.
                        if (pendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.
                                            error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                        // When bound, the cache service is called directly; otherwise a DOWNLOAD
                        // intent carries the same URL, the autoplay flag and the PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                    audioItem.url,
                                    false, true,
                                    pendingIntent);
                        } else {
                            Intent intent = new Intent(
                                    "com.exampledev.gameofthroneringtones.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.exampledev.gameofthroneringtones.extra.FROM_URI",
                                    audioItem.url);
                            intent.putExtra("com.exampledev.gameofthroneringtones.extra.AUTOPLAY",
                                    true);
                            intent.putExtra("com.exampledev.gameofthroneringtones.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(intent);
                        }
                        sendSoundboardEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Don't support recording live streams.
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.trackType.isLiveStream()) {
                        // Plain download: a direct call when bound, otherwise a DOWNLOAD intent
                        // with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(
                                    audioItem.url);
                        } else {
                            Intent intent = new Intent(
                                    "com.exampledev.gameofthroneringtones.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.exampledev.gameofthroneringtones.extra.FROM_URI",
                                    audioItem.url);
                            intent.putExtra(
                                    "com.exampledev.gameofthroneringtones.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel a queued or running download
                if (playlist != null &&
                        audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService service = audioCacheService;
                        String url = audioItem.url;
                        if (service.cacheMap != null && url != null &&
                                url.length() > 0) {
                            // The status is checked again here because the download may have
                            // finished between building the menu and choosing the item.
                            CacheItem.Status state = service.cacheMap.getItem(url).status;
                            if (state == CacheItem.Status.QUEUED ||
                                    state == CacheItem.Status.DOWNLOADING) {
                                // The cancel request goes to FileDownloader with the URL, the
                                // current time and the cache file name.
                                Intent intent = new Intent(
                                        "com.exampledev.gameofthroneringtones.FileDownloader.action.CANCEL",
                                        null,
                                        service.getApplicationContext(),
                                        FileDownloader.class);
                                intent.putExtra(
                                        "com.exampledev.gameofthroneringtones.extra.FROM_URI",
                                        url);
                                intent.putExtra(
                                        "com.exampledev.gameofthroneringtones.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra(
                                        "com.exampledev.gameofthroneringtones.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFilename);
                                service.startService(intent);
                            }
                        }
                    }
                }
                break;
            // Resume and play share one path: playTrack restarts the row through the service.
            case 14:
            case 15:
                // Play
                playTrack(position);
                sendSoundboardEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row the service is playing from this list; other rows
            // do nothing.
            case 16:
                // Pause
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setStartPaused(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.
                            getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setStartPaused(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Clear playback position.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the service forgets its position as well; for other
                    // rows only the stored cache progress is reset to 0, keyed by getItemKey.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setStartPaused(false);
                        audioService.clearPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getItemKey(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getItemKey(position), 0);
                        changed = true;
                    }
                    // Rows redraw only when a position was actually cleared.
                    if (changed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Delete download
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Delete goes to the bound service directly, or to the cache service as a
                        // DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.url);
                        } else {
                            Intent intent = new Intent(
                                    "com.exampledev.gameofthroneringtones.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.exampledev.gameofthroneringtones.extra.FROM_URI",
                                    audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list view, restores track info and refresh state, reads the auto-play extra and
     * starts getting the playlist. An expandable list is loaded from the saved file or through the
     * manager; a built-in list is built from resources at once. It also records the display
     * rotation for onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager =
                LocalBroadcastManager.getInstance(
                        this);

        setToolbarTitle(R.string.Audio408627_activity_title);

        recyclerView =
                findViewById(
                        R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(
                layoutManager);

        // Entries of activity_000_classes are class names without the package, matched as the
        // package name plus a dot plus the entry. With no match the index stays -1.
        if (activityIndex == -1) {
            String[] classes = getResources().getStringArray(
                    R.array.activity_000_classes);
            String selectedClass = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0, count = classes.length; i < count; ++i) {
                String className = prefix + classes[i];
                if (selectedClass.equals(className)) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean gettingTrackInfo;
        // Restores the fields that onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A track that was still fetching counts as getting track info, so the saved list is
            // loaded at any age below.
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            // Shows the restored error text in the title view again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            progressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra(
                    EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(
                    EXTRA_FROM_NOTIFICATION, false);
        }

        // Only autoPlayTrack can start playback on a fresh launch.
        pendingAutoStart = false;

        // Don't start loading the playlist again if it is already in progress.
        if (!Audio408627_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list loads from the manager, whose broadcast fills the list later. A
            // built-in list is ready at once.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // The saved list is accepted if up to 86400000 ms old (24 × 60 × 60 × 1000, one
                // day). While track info is showing or fetching, 0 is passed instead.
                needRefresh = true;
                /*
                 * Load the saved playlist if it's less than one day old,
                 * or at any age while track info is being shown.
                 */
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
                        86400000L : 0L);
            } else {
                /*
                 * The built-in playlist is not expandable, just
                 * include that.
                 */
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path =
                        "Audio408627/playlist_848571_731979_408627";
                // BUILT_IN lists are filled here from the four resource arrays and are never
                // expanded by the manager.
                expander.expandState =
                        Playlist.PlaylistExpander.ExpandState.BUILT_IN;
                /*
                 * Add the listed track files, titles, descriptions
                 * and types:
                 */
                Resources resources = getResources();
                // The four arrays are matched by position: files, titles, descriptions and types
                // of each track.
                expander.addTracks(resources.getStringArray(
                        R.array.Audio408627_track_files),
                        resources.getStringArray(
                        R.array.Audio408627_track_titles),
                        resources.getStringArray(
                        R.array.Audio408627_track_descriptions),
                        resources.getStringArray(
                                R.array.Audio408627_track_types));
                /*
                 * Customize the playlist type, repeat and shuffle modes:
                 */
                expander.type = Playlist.SourceType.MANUAL;
                expander.shuffleMode =
                        getShuffleMode();
                expander.repeatMode =
                        getRepeatMode();
                expander.className =
                        getClass().getName();
                // The built-in list exists at once, so the adapter is attached here; the service
                // gets it when it connects.
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // A load is already running, for example from before a rotation. Only a fresh launch
            // works out expandability again; a restored one keeps the saved value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            // The spinner resumes if an expand is still going; its broadcast will stop it.
            if (Audio408627_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // The volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setupContentAd(this,
                findViewById(R.id.contentAdLayout));

        // Recorded at creation so onPause can tell a rotation from leaving the screen.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    protected void setContentView() {
        // Called by the superclass to set this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Share is forced into the toolbar with its own icon. Refresh is kept only when needRefresh is
     * set, and any refresh that started before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.soundboard_list_options_menu,
                menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(
                    R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping a reference lets showRefreshing and hideRefreshing expand and collapse the item
        // later.
        if (needRefresh) {
            refreshItem = menu.findItem(
                    R.id.refresh);
            if (progressWhenReady) {
                showRefreshing();
            }
        } else {
            // With no refresh item, showRefreshing only records progressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Checks the repeat submenu entry that matches the saved mode each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeMenuItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                // Any mode not listed falls back to the OFF entry.
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the playback and cache services and registers the four local receivers. Every step is
     * guarded, so a second onStart without onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        // onStop drops the seek bar, so it is looked up again here.
        if (seekBar == null)
            seekBar = findViewById(R.id.seek_bar);
        // The START intent carries player type 1, matching the value the activity sets on the
        // service elsewhere.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.appmaker.gameofthroneringtones.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.appmaker.gameofthroneringtones.extra.PLAYER_TYPE",
                    1);
            bindService(intent,
                    audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service's connection starts the first cache pass.
        if (!cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.exampledev.gameofthroneringtones.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            bindService(intent,
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null; onStop unregisters it and sets
        // it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.appmaker.gameofthroneringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.appmaker.gameofthroneringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.appmaker.gameofthroneringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.appmaker.gameofthroneringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.appmaker.gameofthroneringtones.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter along with its actions.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.appmaker.gameofthroneringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.appmaker.gameofthroneringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.appmaker.gameofthroneringtones.Audio408627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.appmaker.gameofthroneringtones.Audio408627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.appmaker.gameofthroneringtones.Audio408627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.appmaker.gameofthroneringtones.Audio408627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.appmaker.gameofthroneringtones.Audio408627.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }
        // The cache LOADED broadcast triggers startCacheTask.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.exampledev.gameofthroneringtones.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
    }

    /**
     * Stops playback unless the rotation changed since creation, then saves the scroll position
     * and resets configChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stop playback unless the display is being rotated.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display =
                        ((WindowManager)getSystemService(
                                Context.WINDOW_SERVICE))
                                .getDefaultDisplay();
                if (display != null) {
                    // An unchanged rotation means the user is leaving, so playback stops; after a
                    // rotation the recreated activity takes over.
                    if (displayRotation == display.getRotation()) {
                        startService(
                                new Intent(audioService.getStopAction(),
                                        null, this,
                                        audioService.getClass()));
                    }
                }
            }
        }
        // Saved on every pause so the next list load or refresh can return to the same row.
        saveListIndex();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the cache pass, unbinds both
     * services and unregisters every receiver. It also drops the views that onStart finds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A save would overlap a running save or expand, so it is skipped then.
        if (playlistExpandable) {
            if (!Audio408627_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled so a pass does not keep using the services after they are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again. A bind still waiting for
        // its connection is unbound too.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache connection is unbound even while still pending, matching the flag set in
        // onStart.
        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Stopping the blinker after dropping the views keeps a late blink from acting on a stale
        // view.
        trackTitleView = null;
        seekBar = null;
        timeBlinker.stop();
        hideRefreshing();
    }

    /**
     * Stops playback unless this is a configuration change, cancels any info fetch, and drops the
     * service reference before the superclass finishes.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !configChanging) {
            if (audioService.isPlaying()) {
                // Fully stop playback.
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // Set to null so code running after destroy treats the service as not there.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        // The shared checker decides reachability using the key material.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The same class list that onCreate searches for activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio408627_activity_title);
    }

    /**
     * Expands the refresh action; if the menu does not exist yet, it records the request so
     * onCreateOptionsMenu can expand it later.
     */
    private void showRefreshing() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        // Example: refreshPlaylist from onCreate runs before the menu exists, so this sets true
        // and the menu expands the item when built.
        progressWhenReady = refreshItem == null;
    }

    /**
     * Collapses the spinner and clears the pending request so a later menu rebuild does not spin
     * again.
     */
    void hideRefreshing() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Back from the write-settings screen. Access is checked again with canWriteSettings rather
     * than read from resultCode, and the stored request resumes with requestSetSound.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case REQUEST_SETTINGS:
                // Both stored values must be set; a cleared request does nothing even if access
                // was granted.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingTrackIndex != -1)
                        requestSetSound(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Every request code is passed on to the superclass after handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the two track info dialogs. The framework caches each created dialog until
     * removeDialog, which is why the progress dialog is removed after each use.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // An indeterminate progress dialog; cancelling it stops the running fetch and removes
            // the dialog.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Stop the running track info task.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(
                                R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a recreated activity does not
                // restore a dialog the user closed.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on each show. For the info dialog it copies the saved fields into their sections; for
     * the progress dialog it starts the right fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set, so an info dialog shown after closing
                // keeps its old text until new data arrives.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string.
                        String text = trackInfoTitle;
                        if (text == null || text.length() == 0) {
                            text = getString(
                                    R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    View heading = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View line =
                            trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(
                            R.id.artist_text);
                    // Each of the five sections (artist, album, year, stream info, description)
                    // shows its heading, line and text only when the text is non-empty; otherwise
                    // all three are GONE.
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading =
                            trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView =
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView =
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(
                            R.id.description_heading);
                    line =
                            trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position.
                            final ScrollView scrollView =
                                    trackInfoView.
                                            findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out;
                                // scrolling earlier would stop at the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Picks the fetch by track kind: live streams use StreamInfoTask, assets use
                // AssetInfoTask with a file descriptor, and other tracks use UrlInfoTask with the
                // URL.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    final boolean isLivecast = audioItem.trackType.isLiveStream();
                    if (isLivecast) {
                        // A live stream is fetched only when its URL differs from lastBadHtml; a
                        // match shows the empty info at once.
                        if (isDifferentFromLastBad(audioItem.url)) {
                            pendingItem = audioItem;
                            TrackInfoLoadListener trackInfoResultListener =
                                    new TrackInfoLoadListener(this, audioItem);
                            StreamInfoTask trackInfoTask =
                                    new StreamInfoTask(
                                            trackInfoResultListener,
                                            new TrackInfoFallbackRunnable(this, audioItem));
                            this.trackInfoTask = trackInfoTask;
                            trackInfoTask.execute(
                                    new String[]{audioItem.url});
                        } else {
                            // TrackInfo.empty() gives a dialog with just the item title and
                            // description.
                            showTrackInfo(audioItem,
                                    TrackInfo.empty());
                        }
                    } else {
                        // The result callback and the tasks keep this item until showTrackInfo
                        // clears it.
                        pendingItem = audioItem;
                        TrackMetadataCallback trackInfoResultListener =
                            new TrackMetadataCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            // Assets playlist
                            AssetInfoTask trackInfoTask =
                                    new AssetInfoTask(
                                            trackInfoResultListener);
                            this.trackInfoTask =
                                    trackInfoTask;
                            try {
                                String trackUrl = audioItem.url;
                                // Asset URLs are relative to the playlist folder when one is set,
                                // and used as they stand when it is null or empty.
                                String folderName =
                                        playlist != null ? playlist.folder : null;
                                // Asset URLs are relative to the playlist folder: "a.mp3" in
                                // folder "sounds" opens "sounds/a.mp3". A recreated activity
                                // has no list yet, and the open fails.
                                if (folderName != null &&
                                        !"".equals(folderName)) {
                                    trackUrl = folderName + "/" +
                                            trackUrl;
                                }
                                AssetFileDescriptor fileDescriptor =
                                        getAssets().openFd(
                                                trackUrl);
                                trackInfoTask
                                        .execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (final IOException e) {
                                // When the asset cannot be opened, the task is dropped and the
                                // progress dialog removed with a toast. The removal is posted so
                                // it runs after showDialog has finished with this dialog.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                pendingItem = null;
                                // UnableToGetInfoRunnable is posted to the handler so the dialog
                                // change runs after this prepare call returns.
                                if (handler != null) {
                                    handler.post(new UnableToGetInfoRunnable(this));
                                }
                            }
                        } else {
                            UrlInfoTask trackInfoTask =
                                    new UrlInfoTask(
                                            trackInfoResultListener);
                            this.trackInfoTask =
                                    trackInfoTask;
                            trackInfoTask.execute(
                                    new String[]{audioItem.url});
                        }
                    }
                } else if (handler != null) {
                    // With no item to fetch, removal is posted so it runs after the show that
                    // called this method.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Records that a new track info view opens, so it starts scrolled to the top.
     */
    void recordTrackInfoView() {
        // Reset so the next info dialog opens at the top of its description.
        trackInfoScrollY = 0;
    }

    /**
     * A null URL counts as not different, so nothing is fetched for it.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Forwards a task result for its item to showTrackInfo.
     */
    private class ResultListener implements InfoTask.Listener {
        private AudioItem audioItem;

        ResultListener(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onResult(TrackInfo trackInfo) {
            showTrackInfo(audioItem, trackInfo);
        }
    }

    /**
     * Forwards a result for its item to showTrackInfo, just as ResultListener does.
     */
    private class RadioListResultListener implements InfoTask.Listener {
        AudioItem audioItem;

        RadioListResultListener(AudioItem item) {
            audioItem = item;
        }

        @Override
        public void onResult(TrackInfo trackInfo) {
            showTrackInfo(audioItem, trackInfo);
        }
    }

    /**
     * On return to the screen, refreshes an expandable list according to the manager's stored
     * status. EXPANDED runs a full expand; SAVED reloads the file if it is no older than one day;
     * other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio408627_PlaylistManager.getStoredStatus(
                    this);
            // The ad is refreshed only for expandable lists, on the same path as the reload.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload the saved playlist contents.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change so onDestroy and onUserLeaveHint keep playback running.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and refresh state under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a fetch still in progress is saved; a null item leaves the key out, and onCreate
        // then gets null.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is read only while the dialog is showing; otherwise neither the
        // field nor the key is updated.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved so a refresh still running when recreated shows its spinner once the new menu
        // exists.
        outState.putBoolean("StartProgressWhenActionReady",
                progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Track to start once the list and service exist; -1 means none. It is read from the launch
     * intent in onCreate.
     */
    private int autoPlayTrack = -1;

    /**
     * Launch intent extra carrying the track index to auto-play.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Launch intent extra that onCreate reads along with the auto-play index.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Whether the playlist comes through the manager. It drives onCreate's load path, the onStop
     * save and the onRestart refresh, and is saved with the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Shows status or error text in the track title view, finding the view on first use. The text
     * is kept for onSaveInstanceState even when the view is missing.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

}
