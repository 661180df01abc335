package com.calrovio.gameofthroneringtones;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: sets the content view and the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Tells whether an activity has a parent to go up to: one listed before it in its
   * getParentClassNamesArray.
   */
  public static class ParentChecker {
    public boolean isReachable(final Activity activity, final String theme) {
      if (!(activity instanceof AndromoActivity))
        return false;
      final String[] classes = ((AndromoActivity) activity).getParentClassNamesArray();
      final String prefix = activity.getPackageName() + ".";
      for (int i = 0; i < classes.length; ++i) {
        if (activity.getClass().getName().equals(prefix + classes[i]))
          return i > 0;
      }
      return false;
    }
  }

  protected abstract void setContentView();

  protected abstract boolean isToolbarEnabled();

  protected abstract void onToolbarSwatchReady(int swatchId, int position);

  protected abstract boolean isParentReachable();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean getHandleCustomWindowColor();

  protected abstract boolean isDetailActivity();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract String getActivityTitleForAnalytics();

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    // The ad loads once the content has been laid out and shown.
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        onDelayedAdLoad();
      }
    });
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      if (isToolbarEnabled())
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      else
        actionBar.hide();
    }
  }

  protected void setToolbarTitle(final int titleId) {
    setTitle(titleId);
  }

  /**
   * Called once the content has been shown, for the ad to load; subclasses fill their ad space,
   * and an activity without one has nothing to do.
   */
  public void onDelayedAdLoad() {
  }

  public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
                                     final boolean inflateDefault) {
    return super.onCreateOptionsMenu(menu);
  }
}
