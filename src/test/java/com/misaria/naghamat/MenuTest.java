/*
 * Robolectric tests of the activity's menus on its default list, whose first three rows are
 * tone_a, tone_c and tone_e. The options menu shares the current track, selects its row and stops
 * playback. Context menu groups 1 to 3 set a row as ringtone, notification sound or alarm sound,
 * and group 4 shares a row. Each test checks the outcome through toasts, started intents, files in
 * public storage, media store inserts and RingtoneManager's defaults.
 */
package com.misaria.naghamat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
  private Host host;
  private Audio40712 activity;

  @Before
  public void launch() {
    // As a device meets an app of targetSdk 17: storage mounted, the media store takes a _data path
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowContentResolver.registerProviderInternal("media", null);
    host = new Host();
    activity = Robolectric.buildActivity(Audio40712.class).setup().get();
    host.run();
  }

  private void select(int group, int row) {
    // Fails the test if the activity didn't handle the item, then delivers the service intents it
    // started.
    assertTrue(Host.select(activity, group, row));
    host.run();
  }

  private String shared() {
    // The EXTRA_TEXT of the next activity the activity started, which is the share intent after
    // group 4.
    return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
  }

  private static Playlist playlist(AudioItem... items) {
    // A manual playlist with no language, category or author, repeat off and sequential order.
    return new Playlist("t", "Audio40712/t", PlaylistSource.MANUAL, null, null, null,
        Arrays.asList(items), RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
  }

  private static AudioItem item(String path, String title, String album, String artist,
      String year, TrackType type) {
    // album, artist and year are set after construction, since the constructor doesn't take them.
    AudioItem item = new AudioItem(path, title, "", type);
    item.album = album;
    item.artist = artist;
    item.year = year;
    return item;
  }

  @Test
  public void optionsMenuSharesStopsAndTellsTheCurrentTrack() throws Exception {
    // The share action's intent, set while nothing plays
    Object model = ReflectionHelpers.callStaticMethod(
        Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"), "get",
        ClassParameter.from(Context.class, activity),
        ClassParameter.from(String.class, "share_history.xml"));
    Intent intent = ReflectionHelpers.callInstanceMethod(model, "getIntent");
    // With nothing playing, the text uses the app name.
    assertEquals("Listening to Naghamat", intent.getStringExtra(Intent.EXTRA_TEXT));

    // Clicking row 1 plays Tone C and updates the share intent.
    shadowOf(activity.getListView()).performItemClick(1);
    host.run();
    // The share button follows the new track
    intent = ReflectionHelpers.callInstanceMethod(model, "getIntent");
    assertEquals("Listening to Tone C", intent.getStringExtra(Intent.EXTRA_TEXT));
    assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
    intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    assertEquals("Listening to Tone C", intent.getStringExtra(Intent.EXTRA_TEXT));

    SoundboardService service = host.service(SoundboardService.class);
    assertTrue(service.isPlaying());
    int toasts = ShadowToast.shownToastCount();
    // goto_current_track selects the playing row and shows no toast.
    shadowOf(activity).clickMenuItem(R.id.goto_current_track);
    assertEquals(1, activity.getListView().getSelectedItemPosition());
    assertEquals(toasts, ShadowToast.shownToastCount());
    // After stop the service is inactive, so goto_current_track has nothing to select and shows a
    // toast.
    shadowOf(activity).clickMenuItem(R.id.stop);
    host.run();
    assertFalse(service.isActive());

    shadowOf(activity).clickMenuItem(R.id.goto_current_track);
    assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void setsRingtoneNotificationAndAlarmSound() {
    // Each triple is menu group, RingtoneManager type and list row.
    int[][] choices = {{1, RingtoneManager.TYPE_RINGTONE, 0},
        {2, RingtoneManager.TYPE_NOTIFICATION, 1}, {3, RingtoneManager.TYPE_ALARM, 2}};
    String[] labels = {"ringtone", "notification sound", "alarm sound"};
    String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
        Environment.DIRECTORY_ALARMS};
    String[] files = {"tone_a.wav", "tone_c.wav", "tone_e.wav"};
    String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
    for (int i = 0; i < 3; i++) {
      select(choices[i][0], choices[i][2]);
      assertEquals("The " + labels[i] + " has been set.", ShadowToast.getTextOfLatestToast());
      assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, choices[i][1]));
      // The chosen asset is copied into the public directory for that sound type.
      File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), files[i]);
      assertTrue(file.length() > 0);
      // The i-th media store insert belongs to the i-th choice and carries the flag of its type.
      assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().get(i)
          .getContentValues().getAsBoolean(flags[i]));
    }
  }

  @Test
  public void setsARemoteFileAsAlarmSound() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/bell.mp3", exchange -> {
      exchange.sendResponseHeaders(200, 1000);
      exchange.getResponseBody().write(new byte[1000]);
      exchange.close();
    });
    server.start();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bell.mp3";
    activity.playlist = playlist(item(url, "Bell", "", "", "", TrackType.REMOTE));
    // The server stops right after select(), so the file must already have been fetched while the
    // menu item was handled.
    select(3, 0);
    server.stop(0);
    assertEquals("The alarm sound has been set.", ShadowToast.getTextOfLatestToast());
    // The saved file takes its name from the URL's last segment and holds all 1000 bytes.
    assertEquals(1000, new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_ALARMS), "bell.mp3").length());
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void setAsSoundRefusesWhatItCannotSet() {
    int toasts = ShadowToast.shownToastCount();
    activity.playlist = playlist(
        item("http://127.0.0.1/live", "Live", "", "", "", TrackType.STREAM),
        item("missing.wav", "Missing", "", "", "", TrackType.ASSET),
        item("tone_a.wav", "Tone A", "", "", "", TrackType.ASSET));
    // Group 2 on the stream row is refused.
    select(2, 0);
    assertEquals("A live stream can't be set as the notification sound.",
        ShadowToast.getTextOfLatestToast());
    // Group 1 on a missing asset fails.
    select(1, 1);
    assertEquals("Unable to set the ringtone.", ShadowToast.getTextOfLatestToast());

    // A device with no phone radio refuses the ringtone, while group 2 on the same row still sets
    // the notification sound.
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    select(1, 2);
    assertEquals("This device is not a phone: it has no ringtone.",
        ShadowToast.getTextOfLatestToast());
    // 1 is RingtoneManager.TYPE_RINGTONE; no default was stored.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, 1));
    select(2, 2);
    assertEquals("The notification sound has been set.", ShadowToast.getTextOfLatestToast());

    // Without mounted storage the alarm can't be set and no default is stored.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    select(3, 2);
    assertEquals("No external storage: unable to set the alarm sound.",
        ShadowToast.getTextOfLatestToast());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    // One toast for each of the five selects above.
    assertEquals(toasts + 5, ShadowToast.shownToastCount());
  }

  @Test
  public void sharesARowWithItsBuiltTitle() {
    // On the default list, row 0 shares as Tone A.
    select(4, 0);
    assertEquals("Listening to Tone A", shared());

    String live = "http://127.0.0.1/live";
    activity.playlist = playlist(
        item("a.wav", "T", "Al", "Ar", "1970", TrackType.ASSET),
        item("a.wav", "T", "Al", "", "1970", TrackType.ASSET),
        item("a.wav", "T", "Al", "Ar", "", TrackType.ASSET),
        item("a.wav", "T", "", "Ar", "1970", TrackType.ASSET),
        item("a.wav", "T", "", "Ar", "", TrackType.ASSET),
        item("a.wav", "T", "", "", "1970", TrackType.ASSET),
        item("a.wav", "T", "", "", "", TrackType.ASSET),
        item("b.wav", "", "Al", "Ar", "1970", TrackType.ASSET),
        item(live, "Radio", "", "", "", TrackType.STREAM),
        item(live, "Radio", "Al", "", "", TrackType.STREAM));
    // The title is followed by the non-empty album, artist and year in brackets, joined by commas;
    // an empty title falls back to the path, and a stream adds its URL after the title and album.
    String[] texts = {"T (Al, Ar, 1970)", "T (Al, 1970)", "T (Al, Ar)", "T (Ar, 1970)",
        "T (Ar)", "T (1970)", "T", "b.wav", "Radio " + live, "Radio (Al) " + live};
    for (int i = 0; i < texts.length; i++) {
      select(4, i);
      assertEquals("Listening to " + texts[i], shared());
    }
  }
}
