package com.calrovio.gameofthroneringtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and keeps the ad space
 * out of the layout.
 */
final class AdHelper {
  private AdHelper() {
  }

  static void setupContentAd(final Activity activity, final LinearLayout adLayout) {
    if (adLayout != null)
      adLayout.setVisibility(View.GONE);
  }

  static void refresh() {
  }
}
