/*
 * Launches the soundboard and drains the started-service queue one intent at a time. After each
 * intent it prints the intent's short class name, its action and the playlist manager's stored
 * status. It then prints every visible non-empty text in the window and renders the decor view
 * into a PNG file.
 */
package com.calrovio.gameofthroneringtones;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start: launches the app in Robolectric, its host here, from the launcher intent,
 * runs the services it starts, prints what the screen shows and writes it to target/screen.png.
 * Not part of the test suite (run with -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  private final Host host = new Host();

  /**
   * The recursion stops at any view that is not VISIBLE, so texts inside hidden or gone groups are
   * skipped too.
   */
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

  @Test
  public void start() throws IOException {
    final Audio408627 activity = host.launch(null).get();
    Intent intent;
    // runNext returns null once no started service is left, which ends the loop. The status is
    // read after each intent has run.
    while ((intent = host.runNext()) != null) {
      System.out.println("  " + intent.getComponent().getShortClassName() + " " + intent.getAction()
              + " -> " + Audio408627_PlaylistManager.getStoredStatus(activity));
    }
    SoundboardActivityTest.rowTitles(activity);
    printTexts(activity.getWindow().getDecorView());
    final View root = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's size from the launch; Bitmap.createBitmap throws if either
    // side is zero.
    final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // try-with-resources closes the stream even when compress fails. FileOutputStream throws if
    // the target directory does not exist.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== screen written to target/screen.png");
  }
}
