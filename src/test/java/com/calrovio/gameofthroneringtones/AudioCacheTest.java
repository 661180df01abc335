/*
 * Runs the audio cache end to end in Robolectric. A local HttpServer returns SONG for every
 * request, typed text/html for paths starting with /page and audio/mpeg otherwise. The Host runs
 * started services on demand, so downloads, deletions, saves and cache passes finish inside each
 * test. start installs a one-track remote playlist, and entry and select reach the row's context
 * menu by group id. A receiver records the ALREADY_IN_CACHE, DELETED and ERROR broadcasts, and
 * actions() gives them by short name.
 */
package com.calrovio.gameofthroneringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * Prefix shared by the cache's actions, broadcasts and extras; actions() strips the broadcast
   * part of it.
   */
  private static final String X = "com.exampledev.gameofthroneringtones.";
  /**
   * The server answers every request with these bytes, and tests compare the saved file with them
   * byte for byte.
   */
  private static final byte[] SONG = "ID3 not really a song, but bytes to keep".getBytes();

  private final Host host = new Host();
  private final List<Intent> broadcasts = new ArrayList<>();
  private HttpServer server;
  /**
   * volatile because the server's handler thread writes it and the test thread reads it.
   */
  private volatile String acceptHeader;
  /**
   * Set by start so a test can later pause, stop or restart the same activity.
   */
  private ActivityController<Audio408627> controller;

  @Before
  public void setUp() throws IOException {
    // The cache maps are static, as in a process that outlives a test.
    AudioCacheService.putCache("audio_cache.dat", null);
    // Clears the current playlist so a launch does not reuse one that another test left behind.
    Audio408627_PlaylistManager.setCurrentPlaylist(null);
    // Port 0 lets the system choose a free port; url() reads it back from the server.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(final HttpExchange exchange) throws IOException {
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type",
                exchange.getRequestURI().getPath().startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The length is sent up front, so each response body is exactly SONG.
        exchange.sendResponseHeaders(200, SONG.length);
        exchange.getResponseBody().write(SONG);
        exchange.close();
      }
    });
    server.start();
    final IntentFilter filter = new IntentFilter(X + "AudioCache.broadcast.ALREADY_IN_CACHE");
    filter.addAction(X + "AudioCache.broadcast.DELETED");
    filter.addAction(X + "AudioCache.broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The Host field is built before setUp, and its constructor resets the LocalBroadcastManager.
    // This receiver therefore hears only this test's broadcasts.
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  @After
  public void tearDown() {
    // stop(0) shuts the server down without waiting for open exchanges.
    server.stop(0);
  }

  private String url(final String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private AudioCacheService cacheService() {
    // The instance the Host keeps for the class. After a simulated restart, this is the newly
    // bound one.
    return (AudioCacheService) host.services.get(AudioCacheService.class);
  }

  /**
   * Launches the soundboard and hands it, as a loaded playlist, one track served at path.
   */
  private Audio408627 start(final String path) {
    // Services started by the launch run before the playlist arrives. The second runServices
    // handles what the PLAYLIST_LOADED broadcast starts.
    controller = host.launch(null);
    host.runServices();
    Audio408627_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("remote", "Remote")
            .withItems(new String[] {url(path)}, new String[] {"Remote"}, new String[0], new String[0]).build());
    LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
            "com.appmaker.gameofthroneringtones.Audio408627.PlaylistManager.broadcast.PLAYLIST_LOADED"));
    host.runServices();
    // Drops the launch's broadcasts, so actions() sees only what the test itself triggers.
    broadcasts.clear();
    return controller.get();
  }

  /**
   * The entry of group in the first row's context menu, or null when it is not offered.
   */
  private static MenuItem entry(final Audio408627 activity, final int group) {
    // Asserting the single row makes sure position 0 is the remote track.
    assertEquals(List.of("Remote"), SoundboardActivityTest.rowTitles(activity));
    return Host.contextItem(activity, 0, group);
  }

  private static void select(final Audio408627 activity, final int group) {
    final MenuItem item = entry(activity, group);
    assertNotNull("menu group " + group, item);
    activity.onContextItemSelected(item);
  }

  private List<String> actions() {
    final List<String> actions = new ArrayList<>();
    // For example, X + "AudioCache.broadcast.DELETED" becomes "DELETED".
    for (Intent intent : broadcasts)
      actions.add(intent.getAction().substring((X + "AudioCache.broadcast.").length()));
    return actions;
  }

  /**
   * Saves a cache file under name with key marked downloaded at path, and optionally a second key
   * marked QUEUED. Tests use it to seed the current and old caches.
   */
  private static void cacheFile(final Context context, final String name, final String key,
                                final String path, final String otherKey) throws IOException {
    final AudioCacheMap cache = new AudioCacheMap(null);
    cache.setFilePath(key, path);
    cache.setDownloaded(key, true);
    if (otherKey != null)
      cache.setStatus(otherKey, CacheItem.Status.QUEUED);
    cache.save(context, name);
  }

  @Test
  public void boundServiceUsesAudioCacheAndMergesTheOldCacheOnce() throws IOException {
    final File current = new File(host.app.getFilesDir(), "current.mp3");
    final File old = new File(host.app.getFilesDir(), "old.mp3");
    Files.write(current.toPath(), SONG);
    Files.write(old.toPath(), SONG);
    // Both caches hold song.mp3, but only the old one holds other.mp3, so the merge meets both an
    // overlap and a new key.
    cacheFile(host.app, "audio_cache.dat", "http://a/song.mp3", current.getPath(), null);
    cacheFile(host.app, "Audio408627_cache.dat", "http://a/song.mp3", old.getPath(), "http://a/other.mp3");
    host.launch(null);
    host.runServices();

    final AudioCacheService service = cacheService();
    assertEquals("audio_cache.dat", service.currentFilename);
    assertTrue(service.hasFile("http://a/song.mp3"));
    assertEquals(CacheItem.Status.QUEUED, service.getItem("http://a/other.mp3").status);
    // Both held the track: the old cache's entry stays, and the map deletes the other file.
    assertEquals(old.getPath(), service.getFilePath("http://a/song.mp3"));
    assertTrue(old.exists());
    assertFalse(current.exists());
    assertEquals(List.of("DELETED"), actions());
    // The DELETED broadcast names the dropped file in its TO_PATH extra.
    assertEquals(current.getPath(), broadcasts.get(0).getStringExtra(X + "extra.TO_PATH"));
    // The old cache file is gone once it has been merged.
    assertFalse(host.app.getFileStreamPath("Audio408627_cache.dat").exists());

    // A second launch must start no intent carrying MERGE_AND_DELETE, so the merge happens only
    // once.
    host.launch(null);
    Intent next;
    while ((next = host.runNext()) != null)
      assertFalse(next.hasExtra(X + "extra.MERGE_AND_DELETE"));
  }

  @Test
  public void downloadStoresTheFileAndItStaysDownloadedAcrossARestart() throws IOException {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    final Audio408627 activity = start("/song.mp3");
    // Group 19 is the entry deleteRemovesTheDownload selects. It is absent before the download and
    // offered after it.
    assertNull(entry(activity, 19));
    select(activity, 12);
    host.runServices();

    final AudioCacheService service = cacheService();
    final String path = service.getFilePath(url("/song.mp3"));
    assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
    assertEquals("audio/*", acceptHeader);
    assertTrue(service.hasFile(url("/song.mp3")));
    assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("/song.mp3")).status);
    // The service leaves the foreground once the download is done.
    assertTrue(shadowOf(service).isForegroundStopped());
    assertNotNull(entry(activity, 19));

    // A new process: the activity and service are gone, and so are the static maps.
    controller.pause().stop().destroy();
    // The old service is destroyed and the static map cleared. bindable then registers a fresh
    // AudioCacheService for the START bind, so the next launch must reload the entry from
    // audio_cache.dat.
    service.onDestroy();
    AudioCacheService.putCache("audio_cache.dat", null);
    host.bindable(AudioCacheService.class, new Intent(X + "AudioCache.action.START"));
    host.launch(null);
    host.runServices();
    assertNotSame(service, cacheService());
    assertTrue(cacheService().hasFile(url("/song.mp3")));
    assertEquals(path, cacheService().getFilePath(url("/song.mp3")));
  }

  @Test
  public void downloadThenPlayStartsTheTrackOnceDownloadedInTheBoundPlayer() {
    final Audio408627 activity = start("/song.mp3");
    select(activity, 11);
    Intent play;
    // The do-while also ends on null, so assertNotNull fails if no PLAY intent was ever started.
    do {
      play = host.runNext();
    } while (play != null && !"com.appmaker.gameofthroneringtones.audio.action.PLAY".equals(play.getAction()));
    assertNotNull(play);
    assertEquals(0, play.getIntExtra("com.appmaker.gameofthroneringtones.extra.TRACK_INDEX", -1));
    assertTrue(cacheService().hasFile(url("/song.mp3")));
    // The play loads the saved list through the manager, then plays the downloaded file.
    host.runServices();
    // Host registered the player under the SoundboardService key when it set up the bind.
    final AudioService player = (AudioService) host.services.get(SoundboardService.class);
    assertTrue(player.isPlaying());
    assertEquals("Remote", player.getNowPlayingText());
    // The player's data source is the downloaded file, not the track's URL.
    assertEquals(DataSource.toDataSource(cacheService().getFilePath(url("/song.mp3"))),
            shadowOf(player.player).getDataSource());
    activity.findViewById(R.id.stop).performClick();
    host.runServices();
    assertTrue(player.isStopped());
    // The stop started no service of the base AudioService class.
    assertNull(host.services.get(AudioService.class));
  }

  @Test
  public void aLaunchStopsAnEntryLeftPlayingByAnEarlierRun() throws IOException {
    final ActivityController<Audio408627> earlier = host.launch(null);
    host.runServices();
    // Pausing and stopping the earlier run saves its playlist for the next launch to load.
    earlier.pause().stop();
    host.runServices();
    // A new process: the launch loads the list saved above, and the cache an earlier run left.
    final Host later = new Host();
    AudioCacheService.putCache("audio_cache.dat", null);
    Audio408627_PlaylistManager.setCurrentPlaylist(null);
    final AudioCacheMap cache = new AudioCacheMap(null);
    // bell.wav is marked PLAYING, as a run that ended mid-play would leave it. The launch must
    // turn it into STOPPED.
    cache.setStatus("bell.wav", CacheItem.Status.PLAYING);
    cache.save(host.app, "audio_cache.dat");
    later.launch(null);
    later.runServices();
    assertEquals(CacheItem.Status.STOPPED,
            ((AudioCacheService) later.services.get(AudioCacheService.class)).getItem("bell.wav").status);
  }

  @Test
  public void cancelStopsAQueuedDownload() {
    final Audio408627 activity = start("/song.mp3");
    assertNull(entry(activity, 13));
    select(activity, 12);
    // idle delivers the download start but does not run it. The FileDownloader intent is taken off
    // the queue and held.
    Host.idle();
    final Intent download = shadowOf(host.app).getNextStartedService();
    assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
    select(activity, 13);
    // The cancel's own start runs first, and the held download runs afterwards, so the download
    // meets an already cancelled item.
    host.runNext();
    host.run(download);
    Host.idle();

    final AudioCacheService service = cacheService();
    assertEquals(CacheItem.Status.CANCELLED, service.getItem(url("/song.mp3")).status);
    assertFalse(new File(service.getFilePath(url("/song.mp3"))).exists());
    assertFalse(service.hasFile(url("/song.mp3")));
    assertTrue(shadowOf(service).isForegroundStopped());
    assertNull(entry(activity, 13));
  }

  @Test
  public void deleteRemovesTheDownload() {
    final Audio408627 activity = start("/song.mp3");
    select(activity, 12);
    host.runServices();
    final String path = cacheService().getFilePath(url("/song.mp3"));
    // The deletion runs as an AsyncTask on Host's immediate executor; idle then delivers its
    // result.
    select(activity, 19);
    Host.idle();

    assertFalse(new File(path).exists());
    assertFalse(cacheService().hasFile(url("/song.mp3")));
    assertEquals(CacheItem.Status.READY, cacheService().getItem(url("/song.mp3")).status);
    assertEquals(List.of("DELETED"), actions());
    assertNull(entry(activity, 19));

    // A deletion that ends after the service is destroyed still updates the cache.
    select(activity, 12);
    host.runServices();
    select(activity, 19);
    // The service is destroyed before idle, so the deletion's result arrives after the service is
    // gone. The static map is then read directly.
    cacheService().onDestroy();
    Host.idle();
    assertFalse(new File(path).exists());
    assertFalse(AudioCacheService.getCache("audio_cache.dat").isDownloaded(url("/song.mp3")));
  }

  @Test
  public void noDownloadStartsOfflineOrForATrackInTheCache() {
    final Audio408627 activity = start("/song.mp3");
    final AudioCacheService service = cacheService();
    final ConnectivityManager connectivity =
            (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo network = connectivity.getActiveNetworkInfo();
    // A null active network makes the device look offline.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    select(activity, 12);
    Host.idle();
    assertNull(shadowOf(host.app).getNextStartedService());
    assertFalse(service.isCached(url("/song.mp3")));
    assertNull(shadowOf(service).getLastForegroundNotification());

    shadowOf(connectivity).setActiveNetworkInfo(network);
    // Back online, the first select downloads the track. The second finds it cached, so it starts
    // nothing and broadcasts only ALREADY_IN_CACHE.
    select(activity, 12);
    host.runServices();
    select(activity, 12);
    Host.idle();
    assertNull(shadowOf(host.app).getNextStartedService());
    assertEquals(List.of("ALREADY_IN_CACHE"), actions());
    assertEquals(CacheItem.Status.READY, service.getItem(url("/song.mp3")).status);
    assertTrue(service.hasFile(url("/song.mp3")));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aRefusedMimeTypeLeavesNoFile() {
    final Audio408627 activity = start("/page.mp3");
    select(activity, 12);
    host.runServices();

    final AudioCacheService service = cacheService();
    final String path = service.getFilePath(url("/page.mp3"));
    assertEquals(CacheItem.Status.ERROR, service.getItem(url("/page.mp3")).status);
    assertFalse(new File(path).exists());
    // The file with .part appended is not left behind either.
    assertFalse(new File(path + ".part").exists());
    assertEquals(List.of("ERROR"), actions());
    // The error message names the refused type.
    assertTrue(broadcasts.get(0).getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
  }

  @Test
  public void aSecondSaveOfTheFileIsDroppedAndOnlyIfChangedSkipsAnUnchangedCache()
          throws InterruptedException {
    host.launch(null);
    host.runServices();
    final AudioCacheService service = cacheService();
    final Intent save = new Intent(X + "AudioCache.action.SAVE_CACHE").setClass(host.app, AudioCacheService.class);
    host.run(save);
    // The second SAVE_CACHE is dropped while the first save is still queued, so exactly one
    // AudioCacheSaver start is pending.
    host.run(save);
    final Intent saver = shadowOf(host.app).getNextStartedService();
    assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
    assertNull(shadowOf(host.app).getNextStartedService());
    host.run(saver);
    Host.idle();
    assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

    final Intent saveIfChanged = new Intent(save).putExtra(X + "extra.ONLY_IF_CHANGED", true);
    // Nothing has changed since the save, so ONLY_IF_CHANGED starts no saver.
    host.run(saveIfChanged);
    assertNull(shadowOf(host.app).getNextStartedService());
    Thread.sleep(5);
    // A status change on any key counts as a change, so the next ONLY_IF_CHANGED save starts a
    // saver.
    service.setItemStatus("http://a/song.mp3", CacheItem.Status.PAUSED);
    host.run(saveIfChanged);
    assertEquals(AudioCacheSaver.class.getName(),
            shadowOf(host.app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void cachePassUnmarksAFileRemovedBehindItsBack() {
    final Audio408627 activity = start("/song.mp3");
    select(activity, 12);
    host.runServices();
    // Deletes the downloaded file behind the cache's back.
    assertTrue(new File(cacheService().getFilePath(url("/song.mp3"))).delete());

    // Restarting and resuming the activity runs the cache pass. The entry stays known to the
    // cache, but its cached flag is cleared and group 19 is no longer offered.
    controller.pause().stop().restart().resume();
    host.runServices();
    assertTrue(cacheService().isCached(url("/song.mp3")));
    assertFalse(cacheService().getItem(url("/song.mp3")).cached);
    assertNull(entry(activity, 19));
  }
}
