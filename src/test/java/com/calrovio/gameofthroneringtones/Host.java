package com.calrovio.gameofthroneringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Does the host's part that Robolectric leaves out: binds and runs the app's own services, and
 * gives the shadowed MediaPlayer media info for every data source.
 */
final class Host {
  final Application app = RuntimeEnvironment.getApplication();
  final Map<Class<?>, Service> services = new HashMap<>();
  private int startId;
  /**
   * The host of the test before: its services stay registered with the process-wide
   * LocalBroadcastManager until they are destroyed, and what they start then is dropped.
   */
  private static Host last;

  Host() {
    if (last != null) {
      for (Service service : last.services.values())
        service.onDestroy();
      while (shadowOf(app).getNextStartedService() != null) {
      }
    }
    last = this;
    resetLocalBroadcasts();
    // AsyncTasks (the cache pass, file deletions, track info) run when executed; their results
    // come on idle.
    ShadowPausedAsyncTask.overrideExecutor(new Executor() {
      @Override
      public void execute(final Runnable command) {
        command.run();
      }
    });
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(final DataSource dataSource) {
        return new ShadowMediaPlayer.MediaInfo(3000, 0);
      }
    });
    shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, SoundboardService.class), bindable(SoundboardService.class, null));
    bindable(AudioCacheService.class,
            new Intent("com.exampledev.gameofthroneringtones.AudioCache.action.START"));
  }

  /**
   * Creates the service; a bind with bindIntent's action gets its binder.
   */
  IBinder bindable(final Class<? extends Service> serviceClass, final Intent bindIntent) {
    final Service service = Robolectric.buildService(serviceClass).create().get();
    services.put(serviceClass, service);
    final IBinder binder = service.onBind(new Intent(app, serviceClass));
    if (bindIntent != null) {
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
              bindIntent.setClass(app, serviceClass), new ComponentName(app, serviceClass), binder);
    }
    return binder;
  }

  /**
   * Runs every started service, and what those start in turn, until none is left.
   */
  void runServices() {
    while (runNext() != null) {
    }
  }

  /**
   * Runs the next started service, if any, and returns its intent.
   */
  Intent runNext() {
    idle();
    final Intent intent = shadowOf(app).getNextStartedService();
    if (intent != null) {
      run(intent);
      idle();
    }
    return intent;
  }

  /**
   * An IntentService gets a new instance that handles the intent and stops; any other service
   * keeps one instance that takes every start.
   */
  void run(final Intent intent) {
    try {
      final Class<? extends Service> serviceClass =
              Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      if (IntentService.class.isAssignableFrom(serviceClass)) {
        final ServiceController<? extends Service> controller =
                Robolectric.buildService(serviceClass, intent).create();
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(controller.get(), intent);
        controller.destroy();
      } else {
        if (!services.containsKey(serviceClass))
          bindable(serviceClass, null);
        services.get(serviceClass).onStartCommand(intent, 0, ++startId);
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * The support LocalBroadcastManager is a process-wide singleton: a fresh one per test keeps an
   * earlier test's receivers and application out of this one.
   */
  private static void resetLocalBroadcasts() {
    try {
      final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      instance.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Launches the activity from the manifest's launcher intent.
   */
  ActivityController<Audio408627> launch(final Intent extras) {
    final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (extras != null)
      launch.putExtras(extras);
    final ActivityController<Audio408627> controller =
            Robolectric.buildActivity(Audio408627.class, launch).setup();
    idle();
    return controller;
  }
}
