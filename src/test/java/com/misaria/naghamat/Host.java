package com.misaria.naghamat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part, as Android does it: runs the services that the app starts
 * and binds, delivers broadcasts, and plays media of one second.
 */
final class Host {
  final Application app = RuntimeEnvironment.getApplication();
  private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
  private final List<Intent> bindIntents = new ArrayList<>();
  private int startId;

  Host() {
    // AsyncTasks run inline, so their work is finished by the time execute returns and no
    // background thread needs draining.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Every source reports a duration of 1000 ms, so a track completes once the main looper idles
    // past one second; tests wait 1100 ms for that.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    // Bindable services are created once, up front, and their binders registered, so the
    // activity's bind reaches the same instance that later start commands and service() return.
    bindable(new Intent("com.misaria.naghamat.soundboard.action.START", null, app,
        SoundboardService.class));
    bindable(new Intent(app, AudioCacheService.class));
  }

  private void bindable(Intent intent) {
    ServiceController<? extends Service> controller =
        Robolectric.buildService(serviceClass(intent), intent).create();
    // Keyed by the class the controller built, so service(cls) and deliver find this same
    // instance.
    running.put(controller.get().getClass(), controller);
    bindIntents.add(intent);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
        controller.get().onBind(intent));
  }

  /** Chooses the context menu item of that group on that row of the list. */
  static boolean select(Audio40712 activity, int group, int row) {
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(group);
    return activity.onContextItemSelected(item);
  }

  <T extends Service> T service(Class<T> cls) {
    return cls.cast(running.get(cls).get());
  }

  /** Delivers every started service's intent and every broadcast until nothing is left. */
  void run() {
    Intent intent;
    do {
      // Idle first so work posted by the previous delivery can queue further starts before the
      // next one is read.
      shadowOf(Looper.getMainLooper()).idle();
      intent = shadowOf(app).getNextStartedService();
      // The shadow lists a bind among the starts; the bound services already run
      if (intent != null && bindIntents.stream().noneMatch(intent::filterEquals)) {
        deliver(intent);
      }
    } while (intent != null);
  }

  void deliver(Intent intent) {
    Class<? extends Service> cls = serviceClass(intent);
    if (running.containsKey(cls)) {
      // Each start gets a new, increasing id, as the system would give: 1, 2, 3 and so on.
      running.get(cls).withIntent(intent).startCommand(0, ++startId);
    } else {
      // Any other service must be an IntentService; it is built fresh, handles the one intent and
      // is destroyed, so no state carries over to the next delivery.
      Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent)
          .create().handleIntent().destroy();
    }
  }

  /** The service an intent names, or the one whose intent-filter takes it. */
  private Class<? extends Service> serviceClass(Intent intent) {
    // An intent without a component is matched through the package manager against the declared
    // intent-filters.
    ComponentName component = intent.getComponent() != null ? intent.getComponent()
        : app.getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName();
    try {
      return Class.forName(component.getClassName()).asSubclass(Service.class);
    } catch (ClassNotFoundException e) {
      // A service class that cannot be loaded is a setup error, so the test fails rather than
      // skipping the intent.
      throw new IllegalStateException(e);
    }
  }
}
