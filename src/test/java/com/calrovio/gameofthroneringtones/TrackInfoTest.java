/*
 * Robolectric tests for the track info dialog opened from a row's context menu, covering bundled
 * assets, URL files, live streams, failures, cancelling and rotation. The info tasks' background
 * work is captured in a list instead of being run, so each test can check the progress dialog
 * first and then release the work with runBackground. A local HTTP server on a free port serves
 * statusPage and records each requested path, letting the stream tests see which page was fetched
 * and how often. add appends tracks to the current playlist, and section reads what the latest
 * dialog shows.
 */
package com.calrovio.gameofthroneringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  private final Host host = new Host();
  /**
   * The info tasks' background work, run when the test says.
   */
  private final List<Runnable> background = new ArrayList<>();
  private final List<String> requests = new ArrayList<>();
  private ActivityController<Audio408627> controller;
  private Audio408627 activity;
  private HttpServer server;
  private String statusPage;

  @Before
  public void launch() throws IOException {
    // Each AsyncTask execute call is queued into background rather than run, so no background work
    // happens until runBackground.
    ShadowPausedAsyncTask.overrideExecutor(new Executor() {
      @Override
      public void execute(final Runnable command) {
        background.add(command);
      }
    });
    // Port 0 lets the system pick a free port, and streamUrl reads the chosen one back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(final HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().getPath());
        // statusPage is set per test before any request, and the response is always status 200
        // with that body.
        final byte[] body = statusPage.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
    controller = host.launch(null);
    activity = controller.get();
    host.runServices();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private String streamUrl() {
    // The path ends in ";stream.mp3", yet the tests expect the status request to go to /7.html on
    // the same host and port.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
  }

  private static int add(final AudioItem item) {
    final Playlist playlist = Audio408627_PlaylistManager.getCurrentPlaylist();
    playlist.items.add(item);
    // Index of the appended item, for example 3 after the three bundled rows, ready to pass to
    // trackInfo.
    return playlist.getCount() - 1;
  }

  private void trackInfo(final int position) {
    activity.onContextItemSelected(Host.contextItem(activity, position, 6));
    Host.idle();
  }

  private void runBackground() {
    // Drains in order, including any work queued by earlier commands while draining, then idles so
    // results posted to the main thread reach the dialog.
    while (!background.isEmpty())
      background.remove(0).run();
    Host.idle();
  }

  /**
   * The text of a section of the showing track info dialog, or null when the section is hidden.
   */
  private static String section(final int id) {
    final Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    final TextView text = (TextView) dialog.findViewById(id);
    // GONE and INVISIBLE both count as hidden.
    return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
  }

  @Test
  public void bundledTrackShowsItsTagsAcrossRotation() throws IOException {
    // Metadata for an asset is keyed by its descriptor. The transform turns a descriptor into
    // "asset@" plus its start offset, so registering under this offset matches what the activity's
    // retriever is given for bell.wav.
    final long offset = activity.getAssets()
            .openFd(Audio408627_PlaylistManager.getCurrentPlaylist().folder + "/bell.wav")
            .getStartOffset();
    DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
      @Override
      public String toString(final FileDescriptor fd, final long start) {
        return "asset@" + start;
      }
    });
    final DataSource bell = DataSource.toDataSource("asset@" + offset);
    ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
    ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
    ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    trackInfo(0);
    // Until the queued work runs, only the progress dialog is up.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    runBackground();
    assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    assertEquals("Bell", section(R.id.title_text));
    assertEquals("Bell Ringers", section(R.id.artist_text));
    assertEquals("Tones", section(R.id.album_text));
    assertEquals("2001", section(R.id.year_text));
    assertEquals("A short bell tone.", section(R.id.description_text));
    assertNull(section(R.id.shoutcast_text));

    // Recreating the activity must bring the finished dialog back with the same tags, without
    // running background work again.
    activity = controller.recreate().get();
    Host.idle();
    assertEquals("Bell", section(R.id.title_text));
    assertEquals("Bell Ringers", section(R.id.artist_text));
    assertEquals("2001", section(R.id.year_text));

    // Rotated while fetching: the new instance has no list to open the track from yet.
    host.runServices();
    ShadowDialog.getLatestDialog().dismiss();
    trackInfo(1);
    controller.recreate();
    Host.idle();
    // The new instance cannot finish the request begun by the old one, so it shows the toast
    // instead of a dialog.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void liveStreamShowsItsServersStatus() {
    // Fields as traced by the assertions: 12 current listeners, 1 for online, 40 peak, 100 max and
    // 128 kbps. The song title is then appended to the track title after a blank line, and the
    // fifth field is not shown.
    statusPage = "<html><body>12,1,40,100,9,128,Evening Show</body></html>";
    trackInfo(add(new AudioItem(streamUrl(), "Radio", "A live radio.", TrackType.LIVE_STREAM)));
    runBackground();
    assertEquals(List.of("/7.html"), requests);
    // The dialog joins lines with the platform line separator, so the expected text uses it too.
    final String crlf = System.getProperty("line.separator");
    assertEquals("Radio" + crlf + crlf + "Evening Show", section(R.id.title_text));
    assertEquals("Status: online" + crlf + "Listeners: 12 of 100" + crlf + "Peak listeners: 40"
            + crlf + "Max listeners: 100" + crlf + "Bitrate: 128 kbps", section(R.id.shoutcast_text));
    assertEquals("A live radio.", section(R.id.description_text));
  }

  @Test
  public void badStatusPageEndsInTheFallbackAndIsSkippedNextTime() {
    statusPage = "<html><body>Not a status page</body></html>";
    final int radio = add(new AudioItem(streamUrl(), "Radio", "A live radio.", TrackType.LIVE_STREAM));
    trackInfo(radio);
    runBackground();
    assertEquals("Radio", section(R.id.title_text));
    assertNull(section(R.id.shoutcast_text));
    assertEquals("A live radio.", section(R.id.description_text));
    // A page that cannot be parsed is remembered by its stream URL, so the next request for it
    // skips the fetch: no background work and one request in total.
    assertEquals(streamUrl(), activity.lastBadHtml);
    ShadowDialog.getLatestDialog().dismiss();

    trackInfo(radio);
    assertTrue(background.isEmpty());
    Host.idle();
    assertEquals("Radio", section(R.id.title_text));
    assertEquals(1, requests.size());

    // A server that can't be reached is not recorded: it may answer next time.
    final String down = streamUrl().replace(";stream.mp3", "other");
    server.stop(0);
    trackInfo(add(new AudioItem(down, "Other", "", TrackType.LIVE_STREAM)));
    runBackground();
    assertEquals("Other", section(R.id.title_text));
    assertEquals(streamUrl(), activity.lastBadHtml);
  }

  @Test
  public void urlTrackShowsItsTagsOrNoneWhenUnreadable() {
    final String url = "http://localhost/tracks/song.mp3";
    ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
    ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    trackInfo(add(new AudioItem(url, "Song", "", TrackType.FILE)));
    runBackground();
    assertEquals("Song", section(R.id.title_text));
    assertEquals("Singer", section(R.id.artist_text));
    // A key with no registered value leaves its section hidden, here the album.
    assertNull(section(R.id.album_text));
    assertEquals("1999", section(R.id.year_text));

    final String broken = "http://localhost/tracks/broken.mp3";
    // The retriever throws for this source, yet the dialog still opens with the title and
    // description and no tags.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
            new IllegalArgumentException("unreadable"));
    trackInfo(add(new AudioItem(broken, "Broken", "Cannot be read.", TrackType.FILE)));
    runBackground();
    assertEquals("Broken", section(R.id.title_text));
    assertNull(section(R.id.artist_text));
    assertEquals("Cannot be read.", section(R.id.description_text));
  }

  @Test
  public void bundledFileThatCannotBeOpenedEndsInTheToast() {
    trackInfo(add(new AudioItem("missing.wav", "Missing", "", TrackType.FILE)));
    // A bundled file that cannot be opened fails before any task is created.
    assertNull(activity.trackInfoTask);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void cancelledRequestShowsNoInfo() {
    trackInfo(0);
    final Dialog progress = ShadowDialog.getLatestDialog();
    progress.cancel();
    Host.idle();
    runBackground();
    assertFalse(progress.isShowing());
    // No new dialog replaces the cancelled progress dialog, even after the background work runs.
    assertTrue(ShadowDialog.getLatestDialog() == progress);
    assertFalse(activity.showingTrackInfo);
  }
}
