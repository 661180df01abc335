package com.calrovio.gameofthroneringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist's items with MediaPlayer, one at a time: a bundled item from the assets under
 * the playlist's folder, a URL item from its downloaded file when the audio cache has one, else
 * from the URL. It is driven by the actions below and tells what happens through local
 * broadcasts. When a track ends, the next one follows by the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service {
  private static final String ACTION_PREFIX = "com.appmaker.gameofthroneringtones.audio.action.";
  private static final String BROADCAST_PREFIX = "com.appmaker.gameofthroneringtones.broadcast.";
  private static final String EXTRA_PREFIX = "com.appmaker.gameofthroneringtones.extra.";
  private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
  /**
   * The cache file the activity makes the cache service use.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";
  private static final long POSITION_INTERVAL_MILLISECONDS = 1000L;

  /**
   * The running services, so the playlist manager's hand-over reaches a play that waits for its
   * list. Only touched on the main thread.
   */
  private static final List<AudioService> services = new ArrayList<>();

  public int playerType;
  private Playlist playlist;
  /**
   * The player of the current track; null while stopped.
   */
  MediaPlayer player;
  private boolean prepared;
  private boolean streaming;
  private boolean startPaused;
  private AudioItem currentItem;
  private Playlist.PlaybackState playbackState = Playlist.PlaybackState.STOPPED;
  private String nowPlayingText;
  /**
   * A play of a list this service does not hold: the id the playlist manager is loading and the
   * track to play once it is handed over.
   */
  private String waitingPlaylistId;
  private int waitingTrackIndex = -1;
  private LocalBroadcastManager broadcastManager;

  /**
   * Broadcasts the position every second while a track plays.
   */
  private final RepeatingTask positionTask = new RepeatingTask(new Runnable() {
    @Override
    public void run() {
      broadcastPosition();
    }
  });

  public static void onPlaylistLoaded(final Playlist playlist) {
    handOver(playlist);
  }

  public static void onPlaylistExpanded(final Playlist playlist) {
    handOver(playlist);
  }

  /**
   * The playlist manager calls from its worker thread. On the main thread, a service waiting for
   * a list with this id takes it and plays the track its play asked for, once the list has it.
   */
  private static void handOver(final Playlist playlist) {
    if (playlist == null || playlist.id == null)
      return;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        for (AudioService service : new ArrayList<>(services)) {
          if (playlist.id.equals(service.waitingPlaylistId)
                  && playlist.isValidIndex(service.waitingTrackIndex)) {
            service.waitingPlaylistId = null;
            service.setPlaylist(playlist);
            service.play(service.waitingTrackIndex);
          }
        }
      }
    });
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    services.add(this);
  }

  @Override
  public void onDestroy() {
    services.remove(this);
    positionTask.stop();
    releasePlayer();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (intent.hasExtra(EXTRA_PLAYER_TYPE))
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      if (getPlayAction().equals(action)) {
        final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
          waitForPlaylist(playlistId, trackIndex, intent);
        else
          play(trackIndex);
      } else if (getPauseAction().equals(action)) {
        pause();
      } else if (getStopAction().equals(action)) {
        stop();
      } else if (getNextAction().equals(action)) {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL))
          playCurrent();
      } else if (getPreviousAction().equals(action)) {
        if (playlist != null && playlist.previous())
          playCurrent();
      }
    }
    return START_NOT_STICKY;
  }

  /**
   * Sends the play's load intent to the playlist manager; handOver plays once the list is loaded.
   */
  private void waitForPlaylist(final String playlistId, final int trackIndex, final Intent intent) {
    final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
    if (loadIntent == null) {
      broadcastError(getString(R.string.error_no_playlist));
      return;
    }
    waitingPlaylistId = playlistId;
    waitingTrackIndex = trackIndex;
    final String title = intent.getStringExtra(EXTRA_TITLE);
    if (title != null)
      setNowPlayingText(title);
    try {
      loadIntent.send();
    } catch (PendingIntent.CanceledException e) {
      waitingPlaylistId = null;
      broadcastError(getString(R.string.error_no_playlist));
    }
  }

  /**
   * Plays the track at index, or the list's current (else first) track for -1. A paused track
   * asked for again resumes.
   */
  private void play(final int index) {
    if (playlist == null) {
      broadcastError(getString(R.string.error_no_playlist));
      return;
    }
    final int trackIndex = index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0);
    if (isPaused() && prepared && AudioItem.isSame(playlist.getItem(trackIndex), currentItem)) {
      player.start();
      positionTask.start(POSITION_INTERVAL_MILLISECONDS);
      setPlaybackState(Playlist.PlaybackState.PLAYING);
      return;
    }
    playlist.setCurrentIndex(trackIndex);
    playCurrent();
  }

  /**
   * Starts the playlist's current item from the beginning.
   */
  private void playCurrent() {
    releasePlayer();
    final AudioItem item = playlist.getCurrentItem();
    if (item == null) {
      stop();
      return;
    }
    currentItem = item;
    final Intent trackChanged = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
    trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
    broadcast(trackChanged);
    setNowPlayingText(item.title);
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(final MediaPlayer mp) {
        prepared = true;
        broadcastPosition();
        if (playbackState == Playlist.PlaybackState.PLAYING) {
          mp.start();
          positionTask.start(POSITION_INTERVAL_MILLISECONDS);
        }
      }
    });
    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(final MediaPlayer mp) {
        positionTask.stop();
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTO))
          playCurrent();
        else
          stop();
      }
    });
    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail(item);
        return true;
      }
    });
    try {
      if (item.isAsset()) {
        final String folder = playlist.folder;
        final AssetFileDescriptor fd = getAssets().openFd(
                folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        streaming = false;
      } else {
        final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        streaming = cache == null || !cache.isDownloaded(item.url);
        player.setDataSource(streaming ? item.url : cache.getFilePath(item.url));
      }
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      fail(item);
      return;
    }
    setPlaybackState(startPaused ? Playlist.PlaybackState.PAUSED : Playlist.PlaybackState.PLAYING);
  }

  private void fail(final AudioItem item) {
    stop();
    broadcastError(getString(R.string.error_unable_to_play, item.title));
  }

  private void pause() {
    if (!isPlaying())
      return;
    if (prepared)
      player.pause();
    positionTask.stop();
    setPlaybackState(Playlist.PlaybackState.PAUSED);
  }

  private void stop() {
    positionTask.stop();
    releasePlayer();
    setNowPlayingText(getString(R.string.no_track));
    if (playbackState != Playlist.PlaybackState.STOPPED)
      setPlaybackState(Playlist.PlaybackState.STOPPED);
    stopSelf();
  }

  private void releasePlayer() {
    prepared = false;
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void setPlaybackState(final Playlist.PlaybackState state) {
    playbackState = state;
    if (playlist != null)
      playlist.playbackState = state;
    final Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
    intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    broadcast(intent);
  }

  private void setNowPlayingText(final String text) {
    nowPlayingText = text;
    final Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
    intent.putExtra(EXTRA_TITLE, text);
    broadcast(intent);
  }

  private void broadcastPosition() {
    if (!prepared)
      return;
    final Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
    intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", player.getCurrentPosition());
    intent.putExtra(EXTRA_PREFIX + "DURATION", player.getDuration());
    broadcast(intent);
  }

  private void broadcastError(final String message) {
    final Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
    intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
    broadcast(intent);
  }

  private void broadcast(final Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /**
   * A new copy of the list being played, with no track chosen, keeps the track this service is on.
   */
  public void setPlaylist(final Playlist playlist) {
    if (playlist != null && playlist.getCurrentIndex() == -1 && playlist.isSameAs(this.playlist)
            && AudioItem.isSame(playlist.getItem(this.playlist.getCurrentIndex()), currentItem))
      playlist.setCurrentIndex(this.playlist.getCurrentIndex());
    this.playlist = playlist;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
    if (playlist != null)
      playlist.repeatMode = repeatMode;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /**
   * The position in milliseconds, or -1 while no track is ready.
   */
  public int getCurrentPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  public boolean isPlaying() {
    return playbackState == Playlist.PlaybackState.PLAYING;
  }

  public boolean isStopped() {
    return playbackState == Playlist.PlaybackState.STOPPED;
  }

  public boolean isPaused() {
    return playbackState == Playlist.PlaybackState.PAUSED;
  }

  /**
   * True while the track plays from its URL rather than from a file.
   */
  public boolean isStreaming() {
    return streaming && !isStopped();
  }

  public boolean isActive() {
    return !isStopped();
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public Playlist.PlaybackState getPlaybackState() {
    return playbackState;
  }

  /**
   * When set, the next track is made ready but waits paused for a play.
   */
  public void setStartPaused(final boolean startPaused) {
    this.startPaused = startPaused;
  }

  /**
   * Moves the current track back to its start.
   */
  public void clearPosition() {
    if (prepared) {
      player.seekTo(0);
      broadcastPosition();
    }
  }

  public String getNowPlayingText() {
    return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
  }

  public String getPlayAction() {
    return ACTION_PREFIX + "PLAY";
  }

  public String getPauseAction() {
    return ACTION_PREFIX + "PAUSE";
  }

  public String getStopAction() {
    return ACTION_PREFIX + "STOP";
  }

  public String getNextAction() {
    return ACTION_PREFIX + "NEXT";
  }

  public String getPreviousAction() {
    return ACTION_PREFIX + "PREVIOUS";
  }
}
