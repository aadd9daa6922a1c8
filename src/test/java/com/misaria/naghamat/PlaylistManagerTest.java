/*
 * Sends LOAD, EXPAND, SAVE and CANCEL intents to Audio40712_PlaylistManager and checks both the
 * broadcasts it sends and the status it keeps for later reads. Each intent carries a file name and
 * the resource ids of the four track arrays, with saving after expansion turned on. The sent
 * helper turns each recorded broadcast into its action's last segment plus its STATUS extra, then
 * clears the record and appends the kept status. Each assertion therefore sees only what the
 * latest delivery produced.
 */
package com.misaria.naghamat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  final Host host = new Host();

  Intent intent(String action, String fileName) {
    Intent i = new Intent("com.misaria.naghamat.Audio40712.PlaylistManager.action." + action, null,
        host.app, Audio40712_PlaylistManager.class);
    i.putExtra("com.misaria.naghamat.PlaylistManager.extra.FILENAME", fileName);
    i.putExtra("com.misaria.naghamat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio40712_track_files);
    i.putExtra("com.misaria.naghamat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio40712_track_titles);
    i.putExtra("com.misaria.naghamat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio40712_track_descriptions);
    i.putExtra("com.misaria.naghamat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio40712_track_types);
    return i.putExtra("com.misaria.naghamat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
  }

  /** The broadcasts sent since the last call, "ACTION STATUS", and the kept status. */
  List<String> sent() {
    List<String> sent = new ArrayList<>();
    // The pattern .*\. greedily drops everything up to the last dot, so only the action's final
    // word is kept. A missing STATUS extra prints as null.
    for (Intent b : shadowOf(host.app).getBroadcastIntents())
      sent.add(b.getAction().replaceAll(".*\\.", "") + " "
          + b.getStringExtra("com.misaria.naghamat.PlaylistManager.extra.STATUS"));
    shadowOf(host.app).clearBroadcastIntents();
    sent.add(Audio40712_PlaylistManager.readStatus(host.app).name());
    return sent;
  }

  /**
   * A playlist built with only its name, used as the current playlist that EXPAND fills from the
   * arrays.
   */
  static Playlist empty() {
    return new PlaylistBuilder(null).setName("Audio40712/x").build();
  }

  @Test
  public void loadExpandAndSaveBroadcastAndKeepTheirStatus() {
    // With no file written yet, loading reports NOT_FOUND.
    host.deliver(intent("LOAD", "p.json"));
    assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "NOT_FOUND"), sent());

    Audio40712_PlaylistManager.setCurrentPlaylist(empty());
    // EXPAND keeps the current playlist's id and fills the titles from the arrays. Because
    // SAVE_AFTER_EXPANDING is true, it also saves, which gives two broadcasts and the kept status
    // SAVED.
    host.deliver(intent("EXPAND", "p.json"));
    assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null", "SAVED"), sent());
    Playlist expanded = Audio40712_PlaylistManager.getCurrentPlaylist();
    assertEquals("Audio40712/x", expanded.getId());
    assertEquals("Tone C", expanded.getItem(1).getTitle());

    // Loading the file just saved gives a new object with status FRESH. Its folder reads
    // Audio40712 for the id Audio40712/x, and its items match the expanded ones.
    host.deliver(intent("LOAD", "p.json"));
    assertEquals(List.of("PLAYLIST_LOADED null", "FRESH"), sent());
    Playlist loaded = Audio40712_PlaylistManager.getCurrentPlaylist();
    assertNotSame(expanded, loaded);
    assertEquals("Audio40712", loaded.getFolder());
    assertTrue(loaded.getItem(2).isSameAs(expanded.getItem(2)));

    host.deliver(intent("SAVE", "q.json"));
    assertEquals(List.of("PLAYLIST_SAVED null", "SAVED"), sent());
    assertTrue(host.app.getFileStreamPath("q.json").exists());
  }

  @Test
  public void errorsAndCancelBroadcastError() throws Exception {
    // A null file name gives an ERROR broadcast. A file holding only an opening brace fails to
    // parse and gives PLAYLIST_NOT_LOADED with ERROR_LOADING.
    host.deliver(intent("LOAD", null));
    assertEquals(List.of("ERROR ERROR_LOADING", "ERROR_LOADING"), sent());
    try (OutputStream out = host.app.openFileOutput("p.json", 0)) {
      out.write("{".getBytes());
    }
    host.deliver(intent("LOAD", "p.json"));
    assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR_LOADING"), sent());

    // With no current playlist, expanding and saving each fail with their own status.
    Audio40712_PlaylistManager.setCurrentPlaylist(null);
    host.deliver(intent("EXPAND", "p.json"));
    assertEquals(List.of("ERROR ERROR_EXPANDING", "ERROR_EXPANDING"), sent());
    host.deliver(intent("SAVE", "p.json"));
    assertEquals(List.of("ERROR ERROR_SAVING", "ERROR_SAVING"), sent());

    // Built directly so that CANCEL and the later handleIntent calls run on one instance. The
    // cancellation stays in effect for both the load and the expand that follow it.
    Audio40712_PlaylistManager manager = Robolectric.buildIntentService(
        Audio40712_PlaylistManager.class).create().get();
    manager.onStartCommand(intent("CANCEL", null), 0, 1);
    manager.onHandleIntent(intent("LOAD", "p.json"));
    assertEquals(List.of("ERROR CANCELLED_LOADING", "CANCELLED_LOADING"), sent());
    Audio40712_PlaylistManager.setCurrentPlaylist(empty());
    manager.onHandleIntent(intent("EXPAND", "p.json"));
    assertEquals(List.of("ERROR CANCELLED_EXPANDING", "CANCELLED_EXPANDING"), sent());
  }
}
