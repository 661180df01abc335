package com.calrovio.gameofthroneringtones;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The README's start: launches the app in Robolectric, its host here, from the launcher intent,
 * runs the services it starts, prints what the screen shows and writes it to target/screen.png.
 * Not part of the test suite (run with -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  private final Host host = new Host();

  private static void printTexts(final View view) {
    if (view.getVisibility() != View.VISIBLE)
      return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
        printTexts(((ViewGroup) view).getChildAt(i));
    }
  }

  private Audio408627 start(final String name) {
    System.out.println("== " + name);
    final Audio408627 activity = host.launch(null).get();
    Intent intent;
    while ((intent = host.runNext()) != null) {
      System.out.println("  " + intent.getComponent().getShortClassName() + " " + intent.getAction()
              + " -> " + Audio408627_PlaylistManager.getStoredStatus(activity));
    }
    SoundboardActivityTest.rowTitles(activity);
    printTexts(activity.getWindow().getDecorView());
    return activity;
  }

  @Test
  public void start() throws IOException {
    start("first start");
    final Audio408627 activity = start("second start");
    final AudioService service = (AudioService) host.services.get(SoundboardService.class);
    final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
    recycler.getChildAt(0).performClick();
    host.runServices();
    System.out.println("== tapped Bell: " + service.getPlaybackState() + " " + service.getNowPlayingText());
    for (int id : new int[] {R.id.next, R.id.pause, R.id.play, R.id.indicator_repeat, R.id.indicator_repeat}) {
      activity.findViewById(id).performClick();
      host.runServices();
      System.out.println("== " + activity.getResources().getResourceEntryName(id) + ": "
              + service.getPlaybackState() + " " + service.getNowPlayingText() + ", repeat "
              + service.getRepeatMode() + " " + ShadowToast.getTextOfLatestToast());
    }
    for (int i = 0; i < 3; ++i) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
      host.runServices();
      System.out.println("== track ended: " + service.getPlaybackState() + " " + service.getNowPlayingText());
    }
    printTexts(activity.getWindow().getDecorView());
    final View root = activity.getWindow().getDecorView();
    final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== screen written to target/screen.png");
  }
}
