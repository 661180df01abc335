package com.calrovio.gameofthroneringtones;

import android.content.Context;

final class ActivityTitles {
  private ActivityTitles() {
  }

  /**
   * The title of the activity at index in R.array.activity_000_classes, or the app name when the
   * index is not listed.
   */
  static String getTitle(final Context context, final int index) {
    final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
    return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
  }
}
