// Stand-in for the app's check for a newer version of itself at its store: not rebuilt; it finds none.
package com.misaria.naghamat;

import android.content.Context;

final class Updater {

  static void check(Context context) {
  }
}
