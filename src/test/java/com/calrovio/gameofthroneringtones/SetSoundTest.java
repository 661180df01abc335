/*
 * Tests the track context menu, which sets a track as the ringtone, notification or alarm sound or
 * shares it, along with the permission and settings prompts that can come first. select builds a
 * context item for a list position and menu group through Host and hands it to the activity. In
 * these tests, groups 1 to 3 are ringtone, notification and alarm, and group 4 is share. A set is
 * done by a started service that host.runNext runs; the service reports RINGTONE_SET or ERROR by
 * local broadcast, and the test collects these in outcomes. Success is checked through
 * RingtoneManager's default URI and the media store row it points at.
 */
package com.calrovio.gameofthroneringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
  /**
   * Prefix shared by the set service's broadcast actions and its intent extras.
   */
  private static final String SERVICE = "com.appmaker.gameofthroneringtones.SetRingtoneService.";
  private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
  private final Host host = new Host();
  private final List<String> outcomes = new ArrayList<>();
  private Audio408627 activity;

  @Before
  public void launch() {
    // Services are run after launch so the playlist is loaded before any menu item is used.
    activity = host.launch(null).get();
    host.runServices();
    final IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
    filter.addAction(SERVICE + "ERROR");
    LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        // Stores "RINGTONE_SET" or "ERROR" once the prefix is removed.
        outcomes.add(intent.getAction().substring(SERVICE.length()));
      }
    }, filter);
  }

  private static Playlist playlist() {
    return Audio408627_PlaylistManager.getCurrentPlaylist();
  }

  /**
   * position is the track's index in the playlist, and group picks the menu action.
   */
  private void select(final int position, final int group) {
    activity.onContextItemSelected(Host.contextItem(activity, position, group));
    Host.idle();
  }

  private static byte[] asset(final Context context, final String name) throws Exception {
    // Reads the asset's bytes from the playlist's folder so they can be compared with the stored
    // copy.
    final InputStream in = context.getAssets().open(playlist().folder + "/" + name);
    final byte[] bytes = in.readAllBytes();
    in.close();
    return bytes;
  }

  /**
   * The type's default is the media store entry of the copy in the type's folder, flagged for
   * the type, and reads back as the track.
   */
  private void assertDefault(final int type, final String folder, final String name,
                             final String flag, final byte[] bytes) throws Exception {
    // The projection fixes the columns as relative path, display name and the type flag, which
    // must read 1. The stored content must match the bytes byte for byte.
    final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    final Cursor row = activity.getContentResolver().query(uri, new String[]{
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, flag},
            null, null, null);
    row.moveToFirst();
    assertEquals(folder, row.getString(0));
    assertEquals(name, row.getString(1));
    assertEquals(1, row.getInt(2));
    row.close();
    final InputStream in = activity.getContentResolver().openInputStream(uri);
    assertArrayEquals(bytes, in.readAllBytes());
    in.close();
    assertEquals("RINGTONE_SET", outcomes.get(outcomes.size() - 1));
  }

  private static String dialogMessage(final Dialog dialog) {
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  @Test
  public void eachSoundTypeBecomesTheDefaultOfThatType() throws Exception {
    // With storage mounted and permission granted, no refusal or prompt interrupts the set.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(host.app).grantPermissions(STORAGE);
    final byte[] bell = asset(activity, "bell.wav");
    select(0, 1);
    // Runs the set service that the menu choice started.
    host.runNext();
    assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "bell.wav",
            MediaStore.Audio.AudioColumns.IS_RINGTONE, bell);
    select(0, 2);
    host.runNext();
    assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "bell.wav",
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, bell);

    // A URL track is copied from its downloaded file.
    final String url = "http://localhost/tracks/song.wav";
    final File download = new File(activity.getCacheDir(), "song.wav");
    final byte[] song = asset(activity, "horn.wav");
    final FileOutputStream out = new FileOutputStream(download);
    out.write(song);
    out.close();
    final AudioCacheMap cache = new AudioCacheMap(null);
    cache.setFilePath(url, download.getPath());
    cache.setDownloaded(url, true);
    AudioCacheService.putCache("audio_cache.dat", cache);
    // The URL track is appended as the fourth item, position 3, after bell, horn and voice.
    playlist().items.add(new AudioItem(url, "Song", "", TrackType.FILE));
    select(3, 3);
    host.runNext();
    assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "song.wav",
            MediaStore.Audio.AudioColumns.IS_ALARM, song);
  }

  @Test
  public void shareSendsListeningToTheTrack() {
    // Group 4 on row 1 shares "Horn" as plain text.
    select(1, 4);
    final Intent send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("Listening to Horn", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refusalsGiveTheirToastsAndAnUndownloadedTrackEndsInError() {
    shadowOf(host.app).grantPermissions(STORAGE);
    // External storage has not been set to mounted here, so the notification set is refused with a
    // toast.
    select(0, 2);
    assertEquals("Unable to set the notification sound: no external storage",
            ShadowToast.getTextOfLatestToast());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // A live stream item at position 3 is refused for the alarm before any service starts.
    playlist().items.add(new AudioItem("http://localhost/live", "Radio", "", TrackType.LIVE_STREAM));
    select(3, 3);
    assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

    // Without phone service the menu has no ringtone entry, and an entry from before is refused.
    final TelephonyManager telephony =
            (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    // The menu item is taken while phone service exists. After the phone type is set to none, the
    // ringtone entry is gone, and the saved item is refused when selected.
    final android.view.MenuItem ringtone = Host.contextItem(activity, 0, 1);
    shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertNull(Host.contextItem(activity, 0, 1));
    activity.onContextItemSelected(ringtone);
    assertEquals("Unable to set a ringtone on a device without phone service",
            ShadowToast.getTextOfLatestToast());

    // A permission result with no pending track names no item.
    activity.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
    assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(host.app).getNextStartedService());

    // This URL track at position 4 has no cache entry, so the service runs and reports ERROR.
    // ERROR is the only outcome, because none of the earlier refusals started the service.
    playlist().items.add(new AudioItem("http://localhost/tracks/new.wav", "New", "", TrackType.FILE));
    select(4, 2);
    host.runNext();
    assertEquals(List.of("ERROR"), outcomes);

    // A permission result that comes before a new instance has its playlist.
    final Audio408627 fresh = host.launch(null).get();
    // A new instance whose services have not run has no playlist yet, so the permission result is
    // refused with "No playlist".
    fresh.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
    assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
  }

  private void writeSettings(final int mode) {
    // Sets the write-settings app op for this uid and package, which decides whether the settings
    // prompt appears.
    shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
  }

  @Test
  public void writeSettingsThenStoragePermissionAreAskedForBeforeTheSoundIsSet() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // With write settings denied, a dialog explains the need, and its positive button opens the
    // system write-settings screen for this package.
    writeSettings(AppOpsManager.MODE_ERRORED);
    select(0, 2);
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Setting a sound needs permission to modify system settings.", dialogMessage(dialog));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle();
    final Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    assertEquals("package:" + activity.getPackageName(), settings.getDataString());

    // Write access granted in Settings: storage permission is asked for next.
    writeSettings(AppOpsManager.MODE_ALLOWED);
    // A return from Settings with write access allowed moves on to the storage request. Granting
    // it starts the set service with the notification type and the "Bell" item as extras.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    shadowOf(host.app).grantPermissions(STORAGE);
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
    final Intent start = shadowOf(host.app).getNextStartedService();
    assertEquals(RingtoneManager.TYPE_NOTIFICATION, start.getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
    assertEquals("Bell", ((AudioItem) start.getParcelableExtra(SERVICE + "AUDIO_ITEM")).title);
  }

  @Test
  public void storageRationaleAsksForThatSoundAndADenialSetsNothing() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // With a rationale required, a dialog explains storage access, and its positive button
    // requests it with code 3. Denying that request starts no service.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
    select(1, 3);
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Saving the sound needs access to storage.", dialogMessage(dialog));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle();
    assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    activity.onRequestPermissionsResult(3, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
    assertNull(shadowOf(host.app).getNextStartedService());
  }
}
