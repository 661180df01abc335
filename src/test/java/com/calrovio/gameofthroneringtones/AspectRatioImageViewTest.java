/*
 * Checks how AspectRatioImageView measures itself under AT_MOST specs. With dominantMeasurement
 * set to width, height or both, the view scales its drawable's intrinsic size to the room it is
 * given. A referenceView ancestor with a widthRatio can cap the width further. sized makes
 * drawables of a known size, view builds the view from attributes, and measure reports the result
 * as "WxH".
 */
package com.calrovio.gameofthroneringtones;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  /**
   * Setting the intrinsic size on a ShapeDrawable gives the exact aspect ratio the view reads.
   */
  private static Drawable sized(final int width, final int height) {
    final ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(width);
    drawable.setIntrinsicHeight(height);
    return drawable;
  }

  /**
   * extra lets a test add further attributes; dominantMeasurement is added to whichever builder is
   * used.
   */
  private static AspectRatioImageView view(final String dominant, final Drawable drawable,
                                           final AttributeSetBuilder extra) {
    final AttributeSetBuilder attrs = extra != null ? extra : Robolectric.buildAttributeSet();
    attrs.addAttribute(R.attr.dominantMeasurement, dominant);
    final AspectRatioImageView view =
            new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
    view.setImageDrawable(drawable);
    return view;
  }

  private static String measure(final View view, final int width, final int height) {
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }

  @Test
  public void bothBitsFitTheImageInsideBothSides() {
    // The image is 100x200 (1:2) in a 300x300 box. Height is the limit, so it becomes 300 and the
    // width becomes 300 / 2 = 150.
    assertEquals("150x300", measure(view("width|height", sized(100, 200), null), 300, 300));
  }

  @Test
  public void widthBitDerivesTheHeight() {
    // A width of 200 with a 2:1 image gives a height of 200 / 2 = 100.
    assertEquals(100, Integer.parseInt(measure(view("width", sized(100, 50), null), 200, 500).split("x")[1]));
  }

  @Test
  public void heightBitDerivesTheWidth() {
    // A height of 25 with a 2:1 image gives a width of 25 * 2 = 50.
    assertEquals(50, Integer.parseInt(measure(view("height", sized(100, 50), null), 500, 25).split("x")[0]));
  }

  @Test
  public void referenceAncestorClampsTheAvailableWidth() {
    final FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
    reference.setId(R.id.recycler);
    final AspectRatioImageView view = view("width|height", sized(200, 100), Robolectric.buildAttributeSet()
            .addAttribute(R.attr.referenceView, "@com.calrovio.gameofthroneringtones:id/recycler")
            .addAttribute(R.attr.widthRatio, "0.5"));
    reference.addView(view);
    reference.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
    // The reference's 400-pixel layout width times 0.5 leaves 200, narrower than the 300 spec. The
    // 2:1 image at 200 wide is 100 tall. Without the cap the result would be 300x150.
    assertEquals("200x100", measure(view, 300, 300));
  }

  @Test
  public void drawableWithoutIntrinsicSizeKeepsTheParentsSpecs() {
    // A ColorDrawable reports no intrinsic size (-1), so the view takes the EXACTLY specs as
    // given.
    final AspectRatioImageView view = view("width|height", new ColorDrawable(0xff336699), null);
    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
    assertEquals("300x120", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
  }
}
