package com.misaria.naghamat;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

final class ThemeUtils {

  /**
   * Gets the theme id kept in the preferences
   */
  static int getThemeId(Context context) {
    return context.getSharedPreferences(
        "com.misaria.naghamat.SoundBoardActivity", Context.MODE_PRIVATE)
        .getInt("THEME_ID", 0);
  }

  /**
   * Sets the action bar's display options; the style itself is the
   * activity's theme
   */
  static void applyTheme(ActionBar actionBar, boolean homeAsUp,
      int themeResId) {
    actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    actionBar.setDisplayShowTitleEnabled(true);
  }

  static void refreshTheme(ActionBar actionBar, int themeId) {
    if (actionBar != null) {
      actionBar.setTitle(R.string.app_name);
    }
  }

  /**
   * Gets the text shared as "Listening to %s" when nothing plays
   */
  static String getListeningText(Context context, int themeId) {
    return context.getString(R.string.app_name);
  }

  /**
   * The menus have no theme items: handles none
   */
  static boolean handleOption(Activity activity, MenuItem item) {
    return false;
  }
}
