/*
 * Forwards an activity's lifecycle calls to FallbackAdManager. Create, pause and resume reach it
 * with the activity, destroy calls its cleanup, and the other callbacks do nothing.
 */
package com.misaria.naghamat;

import android.app.Activity;
import android.widget.LinearLayout;

final class ActivityHelper {

  static void onBackPressed(Activity activity) {
  }

  static void onCreate(Activity activity, LinearLayout contentLayout) {
    FallbackAdManager.dispatchCreate(activity);
  }

  static void onDestroy(Activity activity) {
    FallbackAdManager.onCleanup();
  }

  static void pause() {
  }

  static void onPause(Activity activity) {
    FallbackAdManager.dispatchPause(activity);
  }

  static void onRestart() {
  }

  static void onResume(Activity activity) {
    FallbackAdManager.dispatchResume(activity);
  }

  static void onStart(Activity activity) {
  }

  static void onStop() {
  }
}
