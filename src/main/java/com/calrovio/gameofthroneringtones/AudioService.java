package com.calrovio.gameofthroneringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON (issue 3): plays a playlist's items.
 */
public class AudioService extends Service {
  public int playerType;

  public static void onPlaylistLoaded(final Playlist playlist) {
  }

  public static void onPlaylistExpanded(final Playlist playlist) {
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return new ServiceBinder<>(this);
  }

  public Playlist getPlaylist() { return null; }
  public void setPlaylist(final Playlist playlist) { }
  public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
  public void setRepeatMode(final Playlist.RepeatMode repeatMode) { }
  public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
  public int getCurrentPosition() { return -1; }
  public boolean isPlaying() { return false; }
  public boolean isStopped() { return true; }
  public boolean isPaused() { return false; }
  public boolean isStreaming() { return false; }
  public boolean isActive() { return false; }
  public AudioItem getCurrentItem() { return null; }
  public Playlist.PlaybackState getPlaybackState() { return Playlist.PlaybackState.STOPPED; }
  public void setStartPaused(final boolean startPaused) { }
  public void clearPosition() { }
  public String getNowPlayingText() { return ""; }
  public String getPlayAction() { return "com.appmaker.gameofthroneringtones.audio.action.PLAY"; }
  public String getPauseAction() { return "com.appmaker.gameofthroneringtones.audio.action.PAUSE"; }
  public String getStopAction() { return "com.appmaker.gameofthroneringtones.audio.action.STOP"; }
  public String getNextAction() { return "com.appmaker.gameofthroneringtones.audio.action.NEXT"; }
  public String getPreviousAction() { return "com.appmaker.gameofthroneringtones.audio.action.PREVIOUS"; }
}
