/*
 * Robolectric tests that launch the soundboard activity through Host and check its playlist life
 * cycle, its refresh menu and a row's context menu. rowTitles forces a layout so the recycler's
 * row views exist, and longPress builds on it to reach a row's context dialog. Each test launches
 * first and then drives queued work by hand: runNext before the list appears, and runServices to
 * finish start-up. This lets the assertions sit between those steps.
 */
package com.calrovio.gameofthroneringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundboardActivityTest {
  private final Host host = new Host();

  static List<String> rowTitles(final Audio408627 activity) {
    final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
    // A RecyclerView creates child views only during layout, so without this measure and the
    // 480x800 layout getChildCount would be 0; only rows that fit that area become children.
    recycler.measure(0, 0);
    recycler.layout(0, 0, 480, 800);
    final List<String> titles = new ArrayList<>();
    for (int i = 0; i < recycler.getChildCount(); ++i)
      titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
    return titles;
  }

  @Test
  public void firstStartExpandsAndSavesThenLaterStartLoadsTheFreshFile() {
    final Audio408627 first = host.launch(null).get();
    host.runNext();
    assertEquals(PlaylistStatus.NOT_FOUND, Audio408627_PlaylistManager.getStoredStatus(first));
    host.runServices();
    assertEquals("Soundboard", first.getTitle().toString());
    assertEquals(List.of("Bell", "Horn", "Voice"), rowTitles(first));
    assertEquals(PlaylistStatus.SAVED, Audio408627_PlaylistManager.getStoredStatus(first));
    assertTrue(first.getFileStreamPath("Audio408627_playlist.json").exists());

    // Clearing the in-memory playlist makes the second launch depend on storage, where the file
    // written above is expected to read as FRESH.
    Audio408627_PlaylistManager.setCurrentPlaylist(null);
    final Audio408627 later = host.launch(null).get();
    host.runNext();
    assertEquals(PlaylistStatus.FRESH, Audio408627_PlaylistManager.getStoredStatus(later));
    host.runServices();
    assertEquals(List.of("Bell", "Horn", "Voice"), rowTitles(later));
  }

  @Test
  public void refreshExpandsAndSavesAgainWithTheSpinnerUntilExpanded() {
    final Audio408627 activity = host.launch(null).get();
    host.runServices();
    final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
    // The refresh item's action view stays expanded while the work is pending and collapses after
    // runNext, with the list still at three rows.
    assertTrue(refresh.isActionViewExpanded());
    host.runNext();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(PlaylistStatus.SAVED, Audio408627_PlaylistManager.getStoredStatus(activity));
    assertEquals(3, rowTitles(activity).size());
  }

  /**
   * Long-presses the row and returns the context menu dialog it opens.
   */
  static AlertDialog longPress(final Audio408627 activity, final int row) {
    // Called only for its layout pass, so that getChildAt(row) finds a view; row must be within
    // the laid-out children.
    rowTitles(activity);
    final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
    assertTrue(recycler.getChildAt(row).performLongClick());
    Host.idle();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void longPressOpensTheRowsContextMenu() {
    final Audio408627 activity = host.launch(null).get();
    host.runServices();
    final ListView items = longPress(activity, 1).getListView();
    final List<String> texts = new ArrayList<>();
    for (int i = 0; i < items.getAdapter().getCount(); ++i)
      texts.add(items.getAdapter().getItem(i).toString());
    assertTrue(texts.toString(), texts.contains("Set as notification sound"));
    assertTrue(texts.toString(), texts.contains("Share"));
  }
}
