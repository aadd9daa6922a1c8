package com.misaria.naghamat;

import android.view.View;

final class AdViewHelper {

  /**
   * Finds the ad view tagged with the given priority: the view itself or one
   * of its children, null when none is
   */
  static View findAdView(View view, int priority) {
    return view.findViewWithTag(priority);
  }
}
