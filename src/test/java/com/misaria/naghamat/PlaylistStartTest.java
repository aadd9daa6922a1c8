/*
 * Starts Audio40712 with different saved files and checks which tracks its list shows and which
 * playlist status is kept. saveFile writes a one-track playlist through T40712_PlaylistStore and
 * then overwrites its timestamp, so a file can be made to look a chosen age. A file 23 hours old
 * is loaded as saved, while a file 25 hours old is expanded again from the track arrays. With no
 * file at all, the arrays are expanded and saved.
 */
package com.misaria.naghamat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStartTest {
  static final List<String> TONES = List.of("Tone A", "Tone C", "Tone E");
  final Host host = new Host();

  /**
   * Builds and sets up the activity, then calls host.run() before handing it back.
   */
  Audio40712 start() {
    Audio40712 a = Robolectric.buildActivity(Audio40712.class).setup().get();
    host.run();
    return a;
  }

  static List<String> titles(Audio40712 a) {
    ListAdapter adapter = a.getListAdapter();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++)
      titles.add(((AudioItem) adapter.getItem(i)).getTitle());
    return titles;
  }

  /** Saves a playlist of one track with the title, as saved age ms ago. */
  void saveFile(String title, long age) throws Exception {
    Playlist p = new Playlist("p", "Audio40712/p", PlaylistSource.MANUAL, null, null, null,
        List.of(new AudioItem("tone_a.wav", title, "", TrackType.ASSET)), RepeatMode.OFF,
        ShuffleMode.SEQUENTIAL);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new T40712_PlaylistStore(p).save(new DataOutputStream(bytes));
    // Parses the saved JSON again and replaces its timestamp with the current time minus age, for
    // example 23 * 3600000 ms for 23 hours.
    JSONObject json = new JSONObject(bytes.toString("UTF-8"))
        .put("timestamp", System.currentTimeMillis() - age);
    try (OutputStream out = host.app.openFileOutput("Audio40712_playlist.json", 0)) {
      out.write(json.toString().getBytes("UTF-8"));
    }
  }

  @Test
  public void firstStartExpandsTheArraysShowsAndSavesThem() throws Exception {
    assertEquals(TONES, titles(start()));
    assertEquals(E40712_PlaylistStatus.SAVED, Audio40712_PlaylistManager.readStatus(host.app));
    T40712_PlaylistStore saved = new T40712_PlaylistStore();
    saved.load(host.app, "Audio40712_playlist.json");
    assertEquals("Tone E", saved.items.get(2).getTitle());
  }

  @Test
  public void laterStartLoadsTheSavedFileAndRefreshExpandsWithProgress() throws Exception {
    saveFile("Saved", 23 * 3600000L);
    Audio40712 a = start();
    assertEquals(List.of("Saved"), titles(a));
    assertEquals(E40712_PlaylistStatus.FRESH, Audio40712_PlaylistManager.readStatus(host.app));

    // While the refresh runs, the menu item's action view is a ProgressBar. After host.run() the
    // action view is cleared and the list shows the three tones.
    shadowOf(a).clickMenuItem(R.id.refresh);
    assertTrue(a.refreshItem.getActionView() instanceof ProgressBar);
    host.run();
    assertNull(a.refreshItem.getActionView());
    assertEquals(TONES, titles(a));
  }

  @Test
  public void staleFileIsExpandedAgainAndErrorsAreTold() throws Exception {
    saveFile("Old", 25 * 3600000L);
    Audio40712 a = start();
    assertEquals(TONES, titles(a));

    // A LOAD intent without a file name fails. The activity shows the load error toast and keeps
    // the list it has.
    host.deliver(new Intent("com.misaria.naghamat.Audio40712.PlaylistManager.action.LOAD", null,
        host.app, Audio40712_PlaylistManager.class));
    host.run();
    assertEquals(a.getString(R.string.unable_to_load_playlist), ShadowToast.getTextOfLatestToast());
    assertEquals(TONES, titles(a));
  }
}
