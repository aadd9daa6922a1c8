package com.misaria.naghamat;

import android.content.Context;

final class ThemeHelper {

  /**
   * Gets the style of the named theme: the app has one
   */
  int resolve(Context context, String name) {
    return R.style.Theme_Naghamat;
  }
}
