/*
 * Starts the activity in the Host, delivers the services it starts, then prints the action bar
 * title and the title of each row its list adapter shows, printing no rows when there is no
 * adapter.
 */
package com.misaria.naghamat;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void start() {
    Host host = new Host();
    Audio40712 activity = Robolectric.buildActivity(Audio40712.class).setup().get();
    host.run();

    System.out.println("== " + activity.getSupportActionBar().getTitle());
    ListAdapter adapter = activity.getListAdapter();
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      System.out.println("  " + ((AudioItem) adapter.getItem(i)).getTitle());
    }
  }
}
