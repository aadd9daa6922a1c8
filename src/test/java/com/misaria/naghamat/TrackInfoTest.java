/*
 * Checks the track info flow of Audio40712. Choosing the info row shows progress dialog 3 while a
 * task reads the item; dialog 2 then lists the item's fields and hides the empty ones. A local
 * HttpServer serves a single page at /7.html holding comma-separated figures, which the stream
 * case shows as server status. Media tags come from ShadowMediaMetadataRetriever entries keyed by
 * data source. The tests cover asset, remote and stream items, unreadable items, dialog 3 coming
 * back after the activity is rebuilt, and cancelling the task.
 */
package com.misaria.naghamat;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The "getting track info" dialog 3, then the track info dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  private static final String PAGE = "<html><body>5,1,9,100,7,128,Live Song</body></html>";
  private HttpServer server;
  private Audio40712 activity;

  @Before
  public void setUp() throws Exception {
    Host host = new Host();
    activity = Robolectric.buildActivity(Audio40712.class).setup().get();
    host.run();
    // Port 0 lets the system pick a free port, which url reads back from the server's address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange -> {
      byte[] body = PAGE.getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void use(AudioItem... items) {
    activity.playlist = new Playlist("t", "Test", PlaylistSource.MANUAL, "", "", "",
        Arrays.asList(items), RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
  }

  /** Selects "track info" on a row; returns dialog 3 while the task runs. */
  private Dialog select(int row) {
    assertTrue(Host.select(activity, 6, row));
    return shadowOf(activity).getDialogById(3);
  }

  /** Dialog 2's text for a field, or null when the field is hidden. */
  private static String field(Dialog dialog, int id) {
    assertTrue(dialog.isShowing());
    TextView view = dialog.findViewById(id);
    return view.getVisibility() == View.GONE ? null : view.getText().toString();
  }

  private Dialog info(int row) {
    Dialog progress = select(row);
    assertTrue(progress.isShowing());
    // Dialog 3 must be showing with its message before the looper runs. Idling lets the task
    // finish, which removes dialog 3 and leaves dialog 2.
    assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage());
    idle();
    assertNull(shadowOf(activity).getDialogById(3));
    return shadowOf(activity).getDialogById(2);
  }

  @Test
  public void assetShowsItsTags() {
    // Every asset file descriptor maps to the data source "tone", so these tags apply to whichever
    // asset is read.
    DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
    DataSource tone = DataSource.toDataSource("tone");
    ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ARTIST, "Ann");
    ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ALBUM, "Tones");
    ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_YEAR, "2013");
    Dialog dialog = info(1);
    assertEquals("Tone C", field(dialog, R.id.title_text));
    assertEquals("Ann", field(dialog, R.id.artist_text));
    assertEquals("Tones", field(dialog, R.id.album_text));
    assertEquals("2013", field(dialog, R.id.year_text));
    // The server status field stays hidden for an asset. The description comes from the track
    // arrays, and trackInfoTask is cleared once the task is done.
    assertNull(field(dialog, R.id.shoutcast_text));
    assertEquals("A one second tone at 523 Hz.", field(dialog, R.id.description_text));
    assertNull(activity.trackInfoTask);
  }

  @Test
  public void progressDialogGoesOnAfterARotation() {
    assertTrue(select(1).isShowing());
    Bundle state = new Bundle();
    // Saves the state while dialog 3 is showing, then rebuilds the activity from it. The new
    // activity has no playlist yet, but showing dialog 3 still ends in dialog 2 for Tone C. The
    // item shown there therefore does not come from the playlist.
    activity.onSaveInstanceState(state);
    // The turned screen, before its playlist is loaded, as Android restores dialog 3 in it
    activity = Robolectric.buildActivity(Audio40712.class).setup(state).get();
    assertNull(activity.playlist);
    activity.showDialog(3);
    idle();
    Dialog dialog = shadowOf(activity).getDialogById(2);
    assertEquals("Tone C", field(dialog, R.id.title_text));
    assertEquals("A one second tone at 523 Hz.", field(dialog, R.id.description_text));
  }

  @Test
  public void remoteFileAndStreamShowTheirInfo() {
    String song = url("/song.mp3");
    use(new AudioItem(song, "Song", "", TrackType.REMOTE),
        new AudioItem(url("/;stream.mp3"), "Radio", "On air", TrackType.STREAM));
    // Tags are keyed by the URL string. Album artist fills the artist field, and album, which is
    // never set, stays hidden.
    ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ALBUMARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_YEAR, "1999");
    Dialog dialog = info(0);
    assertEquals("Song", field(dialog, R.id.title_text));
    assertEquals("Band", field(dialog, R.id.artist_text));
    assertNull(field(dialog, R.id.album_text));
    assertEquals("1999", field(dialog, R.id.year_text));
    assertNull(field(dialog, R.id.description_text));

    String nl = System.getProperty("line.separator");
    dialog = info(1);
    // The page's figures 5, 7, 9, 100 and 128 show up in the listener and bitrate lines. Its last
    // field, Live Song, is added below the item's own title after a blank line.
    assertEquals("Radio" + nl + nl + "Live Song", field(dialog, R.id.title_text));
    assertEquals(String.join(nl, "Server is online", "Current listeners: 5 (7 unique)",
        "Peak listeners: 9", "Max listeners: 100", "Bitrate: 128 kbps"),
        field(dialog, R.id.shoutcast_text));
    assertNull(field(dialog, R.id.artist_text));
    assertEquals("On air", field(dialog, R.id.description_text));
  }

  @Test
  public void unreadableItemsEndInTheResetDialogOrToast() {
    // An asset file that does not exist still shows its own title and description. A stream whose
    // server has been stopped shows only the placeholder title, with every other field hidden.
    use(new AudioItem("missing.wav", "Lost", "Gone file", TrackType.ASSET),
        new AudioItem(url("/"), "", "", TrackType.STREAM));
    Dialog dialog = info(0);
    assertEquals("Lost", field(dialog, R.id.title_text));
    assertNull(field(dialog, R.id.artist_text));
    assertEquals("Gone file", field(dialog, R.id.description_text));

    server.stop(0);
    dialog = info(1);
    assertEquals("This track has no title", field(dialog, R.id.title_text));
    for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text,
        R.id.shoutcast_text, R.id.description_text}) {
      assertNull(field(dialog, id));
    }

    // With no pending item, opening dialog 3 dismisses it and shows a toast instead of dialog 2.
    activity.pendingItem = null;
    activity.showDialog(3);
    idle();
    assertNull(shadowOf(activity).getDialogById(3));
    assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void cancellingDialog3CancelsTheTask() {
    List<Runnable> held = new ArrayList<>();
    // Holds the task's background work in a list so that dialog 3 can be cancelled before the task
    // runs.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    use(new AudioItem(url("/;"), "Radio", "", TrackType.STREAM));
    Dialog progress = select(0);
    AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) activity.trackInfoTask;
    progress.cancel();
    idle();
    assertTrue(task.isCancelled());
    assertNull(shadowOf(activity).getDialogById(3));
    assertNull(activity.trackInfoTask);
    // Running the held work after the cancel shows no dialog 2, so a cancelled task's result is
    // dropped.
    held.forEach(Runnable::run);
    idle();
    assertNull(shadowOf(activity).getDialogById(2));
    assertFalse(activity.showingTrackInfo);
  }
}
