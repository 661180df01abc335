/*
 * Robolectric tests drive the Audio408627 activity and its playback service through row taps,
 * player buttons, menu items and intents. They then check what the service plays, its state, the
 * on-screen views and the local broadcasts it sends. Each test launches the activity through a
 * Host, and every UI helper calls host.runServices afterwards so that queued service work finishes
 * before the assertions. advance moves the main looper's clock forward so that playback progresses
 * and timed updates fire. The broadcasts list records the last segment of each received action in
 * arrival order, so a test can compare the exact sequence.
 */
package com.calrovio.gameofthroneringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * The asset folder of the bundled playlist; tests compare the service playlist's folder and id
   * against it.
   */
  private static final String FOLDER = "Audio408627/playlist_848571_731979_408627";
  private final Host host = new Host();
  /**
   * The entry stored under SoundboardService.class is cast to AudioService; the last test reads a
   * separate entry stored under AudioService.class.
   */
  private final AudioService service = (AudioService) host.services.get(SoundboardService.class);
  private final List<String> broadcasts = new ArrayList<>();

  /**
   * Pass null for a plain launch. The receiver is registered only after the services have run, so
   * broadcasts sent while the list loads at launch are not recorded.
   */
  private Audio408627 start(final Intent extras) {
    final Audio408627 activity = host.launch(extras).get();
    host.runServices();
    final IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
      filter.addAction("com.appmaker.gameofthroneringtones.broadcast." + name);
    LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        // Keeps only the text after the last dot, so an action ending in "broadcast.STATE_CHANGED"
        // is stored as "STATE_CHANGED".
        broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
    }, filter);
    return activity;
  }

  /**
   * SoundboardActivityTest.rowTitles is called for its effect on the activity before the child
   * view is read. row indexes the recycler's attached child views, not adapter positions.
   */
  private void tap(final Audio408627 activity, final int row) {
    SoundboardActivityTest.rowTitles(activity);
    ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
    host.runServices();
  }

  private void click(final Audio408627 activity, final int id) {
    activity.findViewById(id).performClick();
    host.runServices();
  }

  private void menu(final Audio408627 activity, final int id) {
    // clickMenuItem reports whether the activity handled the item, so an unhandled id fails the
    // test here.
    assertTrue(shadowOf(activity).clickMenuItem(id));
    host.runServices();
  }

  private void advance(final long milliseconds) {
    // idleFor runs the main looper's delayed tasks that fall due within the span. For example,
    // 1000 ms lets the shadow player reach position 1000.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    host.runServices();
  }

  private String playing() {
    // Gives the current title while playing, otherwise the playback state's enum name, such as
    // "STOPPED".
    return service.isPlaying() ? service.getCurrentItem().title : service.getPlaybackState().name();
  }

  private static String text(final Audio408627 activity, final int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void tappingARowPlaysThatTrackFromTheAssets() {
    final Audio408627 activity = start(null);
    tap(activity, 1);
    assertEquals("Horn", playing());
    assertEquals(FOLDER, service.getPlaylist().folder);
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
    advance(1000);
    assertTrue(service.getCurrentPosition() >= 1000);
    // Pins both order and count: one track change, one state change, then two position updates
    // within the 1000 ms.
    assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED", "POSITION_CHANGED", "POSITION_CHANGED"),
            broadcasts);
  }

  @Test
  public void playerButtonsPlayPauseResumeMoveAndStop() {
    final Audio408627 activity = start(null);
    // With no track chosen, play starts the list's first track, "Bell".
    click(activity, R.id.play);
    assertEquals("Bell", playing());
    advance(1000);
    click(activity, R.id.pause);
    assertTrue(service.isPaused());
    click(activity, R.id.play);
    assertEquals("Bell", playing());
    // Resuming after the pause continues from the paused position rather than starting again at
    // zero.
    assertTrue(service.getCurrentPosition() >= 1000);
    click(activity, R.id.next);
    assertEquals("Horn", playing());
    click(activity, R.id.prev);
    assertEquals("Bell", playing());
    click(activity, R.id.stop);
    assertTrue(service.isStopped());
    // Stopping releases the player, so the service's player field is null.
    assertNull(service.player);
  }

  @Test
  public void positionShowsOnTheSeekBarAndTimeWhichBlinksWhilePaused() {
    final Audio408627 activity = start(null);
    tap(activity, 0);
    advance(2100);
    final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seek_bar);
    // The seek bar's maximum is the track length in milliseconds, 3000 for this track. After 2100
    // ms, the time shows whole seconds as "0:02".
    assertEquals(3000, seekBar.getMax());
    assertTrue(seekBar.getProgress() >= 2000);
    assertEquals("0:02", text(activity, R.id.time_current));
    click(activity, R.id.pause);
    // While paused, the current time blinks; 500 ms after the pause it is hidden, and resuming
    // shows it again.
    advance(500);
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    click(activity, R.id.play);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    click(activity, R.id.stop);
    // After stop, the time display resets to "0:00".
    assertEquals("0:00", text(activity, R.id.time_current));
  }

  @Test
  public void aMissingAssetGivesAnErrorShownAsTheTrackTitle() {
    final Audio408627 activity = start(null);
    // Pointing the first item at an asset that does not exist makes the tap fail. The service ends
    // stopped, sends ERROR and shows the error text in place of the title.
    Audio408627_PlaylistManager.getCurrentPlaylist().getItem(0).url = "missing.wav";
    tap(activity, 0);
    assertTrue(service.isStopped());
    assertTrue(broadcasts.contains("ERROR"));
    assertEquals("Unable to play Bell", text(activity, R.id.track_title));
  }

  @Test
  public void repeatIndicatorCyclesModesAndTheSubmenuChecksTheStoredOne() {
    final Audio408627 activity = start(null);
    // Each click on the indicator steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
    // toast naming the new mode.
    click(activity, R.id.indicator_repeat);
    assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    click(activity, R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    click(activity, R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

    // A submenu choice is stored in shared preferences under REPEAT_MODE as the enum name.
    menu(activity, R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    assertEquals("ONE_TRACK", activity.getSharedPreferences(
            "com.appmaker.gameofthroneringtones.SoundBoardActivity", Context.MODE_PRIVATE)
            .getString("REPEAT_MODE", null));
    final Menu options = shadowOf(activity).getOptionsMenu();
    // onPrepareOptionsMenu is called directly so that the submenu's check marks are refreshed from
    // the stored mode.
    activity.onPrepareOptionsMenu(options);
    assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
    assertFalse(options.findItem(R.id.repeat_mode_off).isChecked());
  }

  @Test
  public void optionsMenuSharesTheTrackGoesToCurrentAndStops() {
    final Audio408627 activity = start(null);
    // Row 2 is "Voice"; the share text names the playing track.
    tap(activity, 2);
    menu(activity, R.id.share);
    final Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Voice", share.getStringExtra(Intent.EXTRA_TEXT));
    menu(activity, R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    menu(activity, R.id.stop);
    assertTrue(service.isStopped());
  }

  @Test
  public void autoPlayTrackExtraPlaysThatTrackOnceTheListIsReady() {
    // The AutoPlayTrack extra, an index of 2, plays "Voice" without a tap once the list has
    // loaded.
    start(new Intent().putExtra("AutoPlayTrack", 2));
    assertEquals("Voice", playing());
  }

  @Test
  public void rotationKeepsPlayingWhileLeavingAndPausingStop() {
    final ActivityController<Audio408627> controller = host.launch(null);
    host.runServices();
    tap(controller.get(), 0);
    // Rotating and recreating the activity leaves playback running, and the new activity's buttons
    // still control the same service.
    shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    controller.recreate();
    host.runServices();
    assertEquals("Bell", playing());
    click(controller.get(), R.id.next);
    assertEquals("Horn", playing());

    // Leaving the activity stops playback, and so does pausing it after a new tap.
    controller.userLeaving();
    host.runServices();
    assertTrue(service.isStopped());
    tap(controller.get(), 1);
    controller.pause();
    host.runServices();
    assertTrue(service.isStopped());
  }

  @Test
  public void cachePassOnReturnMarksThePausedTrack() {
    final ActivityController<Audio408627> controller = host.launch(null);
    host.runServices();
    tap(controller.get(), 1);
    click(controller.get(), R.id.pause);
    // A full pause, stop, restart and resume cycle runs the cache pass, which marks horn.wav as
    // PAUSED because it was paused when the activity left.
    controller.pause().stop().restart().resume();
    host.runServices();
    assertEquals(CacheItem.Status.PAUSED,
            ((AudioCacheService) host.services.get(AudioCacheService.class)).getItem("horn.wav").status);
  }

  @Test
  public void aTrackThatEndsMovesOnByRepeatMode() {
    final Audio408627 activity = start(null);
    // With repeat off, a 3000 ms track has ended by 3100 ms and the state is STOPPED.
    menu(activity, R.id.repeat_mode_off);
    tap(activity, 2);
    advance(3100);
    assertEquals("STOPPED", playing());
    // With ONE_TRACK, the end of "Voice" starts "Voice" again.
    menu(activity, R.id.repeat_mode_single);
    tap(activity, 2);
    advance(3100);
    assertEquals("Voice", playing());
    // Switching to ALL_TRACKS mid-track takes effect at the next end: "Voice" is the last of
    // three, so playback wraps to "Bell" and then moves to "Horn".
    menu(activity, R.id.repeat_mode_all);
    advance(3000);
    assertEquals("Bell", playing());
    advance(3000);
    assertEquals("Horn", playing());
  }

  @Test
  public void prevAtTheFirstTrackWrapsOnlyWhenRepeatingAll() {
    final Audio408627 activity = start(null);
    tap(activity, 0);
    // Without repeat-all, prev at index 0 stays on "Bell"; with ALL_TRACKS it wraps to the last
    // track, "Voice".
    click(activity, R.id.prev);
    assertEquals("Bell", playing());
    assertEquals(0, service.getPlaylist().getCurrentIndex());
    menu(activity, R.id.repeat_mode_all);
    click(activity, R.id.prev);
    assertEquals("Voice", playing());
  }

  @Test
  public void withTheServiceOnAnotherPlaylistPrevAndNextOnlyMoveTheSelection() {
    final Audio408627 activity = start(null);
    // A one-track list named "other" is played through a service intent, so the service runs a
    // list different from the manager's current one.
    final Playlist.Builder builder = new Playlist.Builder("other", "Other");
    builder.folder = FOLDER;
    final Playlist other = builder.withItems(new String[]{"horn.wav"}, new String[]{"Other horn"},
            new String[0], new String[0]).build();
    service.setPlaylist(other);
    host.run(new Intent(service.getPlayAction(), null, activity, SoundboardService.class));
    Host.idle();
    click(activity, R.id.next);
    click(activity, R.id.next);
    // The next and prev clicks move only the manager's selection, 1 and then 0. The service keeps
    // playing "Other horn", and other's own index stays 0.
    assertEquals(1, Audio408627_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
    click(activity, R.id.prev);
    assertEquals(0, Audio408627_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
    assertEquals("Other horn", playing());
    assertEquals(0, other.getCurrentIndex());
  }

  @Test
  public void aUrlItemPlaysItsDownloadedFileElseTheUrl() {
    final Playlist.Builder builder = new Playlist.Builder("web", "Web");
    final Playlist web = builder.withItems(
            new String[]{"http://media.test/a.mp3", "http://media.test/b.mp3"},
            new String[]{"A", "B"}, new String[0], new String[0]).build();
    // The cache marks a.mp3 as downloaded to a local path and is published under
    // "audio_cache.dat". The finally block clears that static entry so it cannot reach other
    // tests.
    final AudioCacheMap cache = new AudioCacheMap(null);
    cache.setFilePath("http://media.test/a.mp3", "/sdcard/audio_cache/a.mp3");
    cache.setDownloaded("http://media.test/a.mp3", true);
    AudioCacheService.putCache("audio_cache.dat", cache);
    try {
      service.setPlaylist(web);
      host.run(new Intent(service.getPlayAction(), null, host.app, SoundboardService.class)
              .putExtra("com.appmaker.gameofthroneringtones.extra.TRACK_INDEX", 0));
      // The downloaded item plays from its file and is not streaming. b.mp3 has no cache entry, so
      // it plays from the URL and counts as streaming.
      assertEquals(DataSource.toDataSource("/sdcard/audio_cache/a.mp3"),
              shadowOf(service.player).getDataSource());
      assertFalse(service.isStreaming());
      host.run(new Intent(service.getNextAction(), null, host.app, SoundboardService.class));
      assertEquals(DataSource.toDataSource("http://media.test/b.mp3"),
              shadowOf(service.player).getDataSource());
      assertTrue(service.isStreaming());
    } finally {
      AudioCacheService.putCache("audio_cache.dat", null);
    }
  }

  @Test
  public void aPlayOfAListTheServiceLacksLoadsItThroughTheManagerThenPlays() {
    final Audio408627 activity = start(null);
    // The PLAY intent names a playlist id and carries a PendingIntent wrapping the manager's load
    // intent. The service instance that receives it gets the list through the manager, then plays
    // index 1, "Horn".
    final Intent play = new Intent("com.appmaker.gameofthroneringtones.audio.action.PLAY", null,
            activity, AudioService.class)
            .putExtra("com.appmaker.gameofthroneringtones.extra.TRACK_INDEX", 1)
            .putExtra("com.appmaker.gameofthroneringtones.extra.PLAYLIST_ID", FOLDER)
            .putExtra("com.appmaker.gameofthroneringtones.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(activity, 1,
                            Audio408627_PlaylistManager.createLoadIntent(activity,
                                    "Audio408627_playlist.json"), 0));
    activity.startService(play);
    host.runServices();
    // Read under AudioService.class, this is a different instance from the service field.
    final AudioService other = (AudioService) host.services.get(AudioService.class);
    assertEquals(FOLDER, other.getPlaylist().id);
    assertTrue(other.isPlaying());
    assertEquals("Horn", other.getCurrentItem().title);
  }
}
