/*
 * Tests the playlist manager's EXPAND, SAVE, LOAD and CANCEL actions by checking the status it
 * stores after each run and the local broadcasts it sends. Every action intent is built from
 * PREFIX and names the same playlist FILE. run sends the intent through the host, idles the main
 * looper so that broadcasts are delivered, and then reads the stored status. listen registers
 * before each test, so broadcasts holds the action suffixes in the order they arrived.
 */
package com.calrovio.gameofthroneringtones;

import static org.junit.Assert.assertEquals;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Actions and broadcasts share PREFIX, while extras use the shorter EXTRA prefix.
   */
  private static final String PREFIX = "com.appmaker.gameofthroneringtones.Audio408627.PlaylistManager.";
  private static final String EXTRA = "com.appmaker.gameofthroneringtones.PlaylistManager.extra.";
  private static final String FILE = "Audio408627_playlist.json";
  private final Host host = new Host();
  private final List<String> broadcasts = new ArrayList<>();

  @Before
  public void listen() {
    final IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
      filter.addAction(PREFIX + "broadcast." + name);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        // Strips PREFIX and "broadcast.", so a saved playlist is recorded as "PLAYLIST_SAVED".
        broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
      }
    }, filter);
  }

  private Intent intent(final String action) {
    return new Intent(PREFIX + "action." + action, null, host.app, Audio408627_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", FILE);
  }

  /**
   * maxAge is in milliseconds; 86400000 is one day.
   */
  private Intent load(final long maxAge) {
    return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
  }

  /**
   * EXPAND gets the four resource array ids for files, titles, descriptions and types. It also
   * asks for a save afterwards, which is why it ends in SAVED and sends both EXPANDED and SAVED.
   */
  private Intent expand() {
    return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio408627_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio408627_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio408627_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio408627_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  private PlaylistStatus run(final Intent intent) {
    host.run(intent);
    Host.idle();
    // The status comes from the manager's stored value, written by the run that just finished.
    return Audio408627_PlaylistManager.getStoredStatus(host.app);
  }

  private void writeFile(final long timestamp) throws IOException {
    final FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE);
    // A minimal playlist file with an id, no items and the given timestamp, which decides whether
    // a load counts as stale.
    out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"p\",\"items\":[]}").getBytes("UTF-8"));
    out.close();
  }

  private static Playlist bundled(final Context context) {
    // Builds the playlist from the bundled asset folder.
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.path = "Audio408627/playlist_848571_731979_408627";
    return expander.build();
  }

  @Test
  public void expandSavesAndLoadReadsTheSameTracksBack() {
    final Playlist bundled = bundled(host.app);
    Audio408627_PlaylistManager.setCurrentPlaylist(bundled);
    // A play of the list's second track waits for the list, and the expanded list has that track.
    host.run(new Intent("com.appmaker.gameofthroneringtones.audio.action.PLAY", null, host.app,
            SoundboardService.class)
            .putExtra("com.appmaker.gameofthroneringtones.extra.TRACK_INDEX", 1)
            .putExtra("com.appmaker.gameofthroneringtones.extra.PLAYLIST_ID", bundled.id)
            .putExtra("com.appmaker.gameofthroneringtones.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(host.app, 1, load(0L), 0)));
    // The expand also releases the PLAY of track 1 that was waiting for this list, so the service
    // ends up playing "Horn".
    assertEquals(PlaylistStatus.SAVED, run(expand()));
    assertEquals("Horn", ((AudioService) host.services.get(SoundboardService.class)).getCurrentItem().title);
    assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
    final Playlist expanded = Audio408627_PlaylistManager.getCurrentPlaylist();

    // Clearing the current list makes the load read the saved file; the file is under a day old,
    // so the load is FRESH.
    Audio408627_PlaylistManager.setCurrentPlaylist(null);
    assertEquals(PlaylistStatus.FRESH, run(load(86400000L)));
    final Playlist loaded = Audio408627_PlaylistManager.getCurrentPlaylist();
    assertEquals(expanded.items, loaded.items);
    assertEquals(expanded.id, loaded.id);
    assertEquals("Audio408627/playlist_848571_731979_408627", loaded.folder);
    // Index 2, after the expand's two broadcasts.
    assertEquals("PLAYLIST_LOADED", broadcasts.get(2));
  }

  @Test
  public void saveWritesTheCurrentPlaylistAndFailsWithoutOne() {
    Audio408627_PlaylistManager.setCurrentPlaylist(bundled(host.app));
    assertEquals(PlaylistStatus.SAVED, run(intent("SAVE")));
    Audio408627_PlaylistManager.setCurrentPlaylist(null);
    assertEquals(PlaylistStatus.ERROR_SAVING, run(intent("SAVE")));
    assertEquals(List.of("PLAYLIST_SAVED", "ERROR"), broadcasts);
  }

  @Test
  public void loadRefusesMissingStaleFutureAndBrokenFiles() throws IOException {
    // With no file at all, the load reports NOT_FOUND.
    assertEquals(PlaylistStatus.NOT_FOUND, run(load(86400000L)));
    // 90000000 ms is 25 hours, older than the one-day limit, so the file is STALE. A timestamp one
    // minute in the future is refused as STALE too.
    writeFile(System.currentTimeMillis() - 90000000L);
    assertEquals(PlaylistStatus.STALE, run(load(86400000L)));
    writeFile(System.currentTimeMillis() + 60000L);
    assertEquals(PlaylistStatus.STALE, run(load(86400000L)));
    assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), broadcasts);
    // A max age of 0, as in createLoadIntent, loads a file of any age.
    assertEquals(PlaylistStatus.FRESH, run(Audio408627_PlaylistManager.createLoadIntent(host.app, FILE)));
    final FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE);
    out.write("not json".getBytes("UTF-8"));
    out.close();
    // A file that is not JSON gives ERROR_LOADING.
    assertEquals(PlaylistStatus.ERROR_LOADING, run(load(86400000L)));
  }

  @Test
  public void expandWithoutACurrentPlaylistIsAnError() {
    Audio408627_PlaylistManager.setCurrentPlaylist(null);
    // Expanding needs a current playlist; without one, the run ends in ERROR_EXPANDING with a
    // single ERROR broadcast.
    assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expand()));
    assertEquals(List.of("ERROR"), broadcasts);
  }

  @Test
  public void cancelStopsTheLoadAndTheExpandOfThatService() throws IOException {
    writeFile(System.currentTimeMillis());
    final Audio408627_PlaylistManager manager =
            Robolectric.buildService(Audio408627_PlaylistManager.class).create().get();
    // CANCEL goes through onStartCommand on this instance, and the load and expand are then
    // handled directly on the same instance. Both record cancelled statuses instead of running.
    manager.onStartCommand(intent("CANCEL"), 0, 1);
    manager.onHandleIntent(load(0L));
    assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio408627_PlaylistManager.getStoredStatus(host.app));
    Audio408627_PlaylistManager.setCurrentPlaylist(bundled(host.app));
    manager.onHandleIntent(expand());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio408627_PlaylistManager.getStoredStatus(host.app));
    // The two ERROR broadcasts are delivered only once the main looper idles.
    Host.idle();
    assertEquals(List.of("ERROR", "ERROR"), broadcasts);
  }
}
