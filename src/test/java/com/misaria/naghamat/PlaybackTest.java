/*
 * Drives Audio40712 through its buttons, list rows, menu items and row selections under
 * Robolectric, then checks that SoundboardService and the screen agree after each step. The
 * @Before method builds the activity after creating the Host and looks the service up only once
 * host.run() has been called, so every test starts with both in place. The helpers click, tap,
 * idle and row each perform one action and end with host.run() before the test reads state. The
 * tests cover tapping a row, the transport buttons, repeat mode from the box and the menu,
 * playlist refresh, track completion, the ends of the list, pause and resume, and error toasts.
 */
package com.misaria.naghamat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback through SoundboardService as Audio40712 drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  Host host;
  Audio40712 activity;
  SoundboardService service;

  /**
   * The order matters here: the Host exists before the activity is built, and the service is
   * fetched from it only after host.run().
   */
  @Before
  public void launch() {
    host = new Host();
    activity = Robolectric.buildActivity(Audio40712.class).setup().get();
    host.run();
    service = host.service(SoundboardService.class);
  }

  void click(int id) {
    activity.findViewById(id).performClick();
    host.run();
  }

  /**
   * Passes the row as both position and id, with a null view, so the list's click handler gets no
   * row view.
   */
  void tap(int row) {
    ListView list = activity.getListView();
    list.performItemClick(null, row, row);
    host.run();
  }

  /**
   * Moves the main looper's clock forward by ms so that scheduled callbacks come due. These
   * include the time display update and the player's completion or error.
   */
  void idle(int ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    host.run();
  }

  String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void tapPlaysAndScreenFollows() {
    // Every source reports a 90000 ms duration with no preparation delay, and the seek bar's max
    // must match that duration.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
    tap(1);
    assertTrue(service.isPlaying());
    assertEquals("Tone C", text(R.id.track_title));
    SeekBar bar = (SeekBar) activity.findViewById(R.id.seek_bar);
    assertEquals(90000, bar.getMax());
    // At 2500 ms the clock shows 0:02, so partial seconds are dropped rather than rounded up.
    idle(2500);
    assertEquals("0:02", text(R.id.time_current));
    // A fresh view from the adapter for the playing row comes back activated, which marks that row
    // in the list.
    assertTrue(activity.getListView().getAdapter().getView(1, null, activity.getListView()).isActivated());
  }

  /**
   * Reads the repeat mode the activity stores under this preference file and key, or null when
   * nothing has been saved.
   */
  String repeatPref() {
    SharedPreferences prefs = activity.getSharedPreferences("com.misaria.naghamat.SoundBoardActivity", 0);
    return prefs.getString("REPEAT_MODE", null);
  }

  @Test
  public void buttons() {
    // No row chosen yet: play starts the first track
    click(R.id.play);
    assertEquals("Tone A", text(R.id.track_title));
    click(R.id.stop);
    // After stop, next only moves the playlist index, here to 1, and does not start playback. Prev
    // moves it back to 0 in the same way.
    click(R.id.next);
    assertEquals(1, activity.playlist.getCurrentIndex());
    assertFalse(service.isPlaying());
    click(R.id.prev);
    assertEquals(0, activity.playlist.getCurrentIndex());
    click(R.id.play);
    assertTrue(service.isPlaying());
    assertEquals("Tone A", text(R.id.track_title));
    // While playing, next switches the service itself to Tone C, and prev brings Tone A back.
    click(R.id.next);
    assertEquals("Tone C", service.getCurrentItem().getTitle());
    click(R.id.prev);
    assertEquals("Tone A", text(R.id.track_title));
    click(R.id.pause);
    assertTrue(service.isPausedState());
    // Stop clears the service's active state, and the title falls back to the placeholder text.
    click(R.id.stop);
    assertFalse(service.isActive());
    assertEquals("No track", text(R.id.track_title));
  }

  @Test
  public void repeatBoxAndMenu() {
    // Each click of the box steps OFF -> ONE_TRACK -> ALL_TRACKS -> OFF. Every step shows the
    // toast at the same index, stores the mode's name and sets the mode on the service.
    String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
    RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
    // The box shows no tick that could disagree with the mode
    assertFalse(activity.findViewById(R.id.indicator_repeat_box) instanceof Checkable);
    for (int i = 0; i < 3; i++) {
      click(R.id.indicator_repeat_box);
      assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
      assertEquals(modes[i].name(), repeatPref());
      assertEquals(modes[i], service.getRepeatMode());
    }
    // Choosing the menu item stores ALL_TRACKS and applies it to the service, just as the box
    // does.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
    assertEquals("ALL_TRACKS", repeatPref());
    assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
    // Builds an options menu by hand through a PopupMenu so that the checked state set by
    // onPreparePanel can be read. The item for the current mode should be checked.
    Menu menu = new PopupMenu(activity, activity.getListView()).getMenu();
    activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
    Menu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
    assertTrue(repeat.findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void refreshHandsTheNewPlaylistToThePlayer() {
    // Plays row 1, then refreshes. The new Playlist object must reach the service and row 1 must
    // stay activated. Next then goes from Tone C to Tone E, so the current index carries over.
    tap(1);
    Playlist old = activity.playlist;
    assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
    host.run();
    assertNotSame(old, activity.playlist);
    assertSame(activity.playlist, service.getPlaylist());
    assertTrue(activity.getListView().getAdapter().getView(1, null, activity.getListView()).isActivated());
    click(R.id.next);
    assertEquals("Tone E", text(R.id.track_title));
  }

  void row(int group, int row) {
    Host.select(activity, group, row);
    host.run();
  }

  @Test
  public void rowPlayPauseStop() {
    // Traced by the assertions: (14,2) puts Tone E up, (16,1) plays and (16,2) pauses. After that,
    // (15,2) plays again, (17,0) leaves it playing and (17,2) stops it.
    row(14, 2);
    assertEquals("Tone E", text(R.id.track_title));
    row(16, 1);
    assertTrue(service.isPlaying());
    row(16, 2);
    assertTrue(service.isPausedState());
    row(15, 2);
    assertTrue(service.isPlaying());
    row(17, 0);
    assertTrue(service.isPlaying());
    row(17, 2);
    assertFalse(service.isActive());
  }

  @Test
  public void completionUnderEachRepeatMode() {
    // With repeat OFF, Tone C ends within 1100 ms and Tone E follows. After the next 1100 ms the
    // list is done, so the service stops and the title resets.
    tap(1);
    idle(1100);
    assertEquals("Tone E", text(R.id.track_title));
    idle(1100);
    assertFalse(service.isActive());
    assertEquals("No track", text(R.id.track_title));
    // One box click gives ONE_TRACK, so Tone E restarts and its position is back under 500 ms. A
    // second click gives ALL_TRACKS, so playback wraps to Tone A.
    click(R.id.indicator_repeat_box);
    tap(2);
    idle(1100);
    assertTrue(service.isPlaying());
    assertEquals("Tone E", text(R.id.track_title));
    assertTrue(service.getCurrentPosition() < 500);
    click(R.id.indicator_repeat_box);
    idle(1100);
    assertEquals("Tone A", text(R.id.track_title));
    assertTrue(service.isPlaying());
  }

  @Test
  public void prevNextAtEnds() {
    // With repeat OFF, prev on the first row and next on the last keep the same track playing.
    // With ALL_TRACKS set from the menu, both buttons wrap around.
    tap(0);
    click(R.id.prev);
    assertEquals("Tone A", text(R.id.track_title));
    tap(2);
    click(R.id.next);
    assertEquals("Tone E", text(R.id.track_title));
    assertTrue(service.isPlaying());
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
    click(R.id.next);
    assertEquals("Tone A", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Tone E", text(R.id.track_title));
  }

  @Test
  public void pauseThenPlayKeepsPosition() {
    // Pauses after about 400 ms and waits 300 ms more before playing again. Playback must resume
    // within 100 ms of the paused position rather than restart.
    tap(0);
    idle(400);
    click(R.id.pause);
    int at = service.getCurrentPosition();
    assertTrue(at >= 400);
    idle(300);
    click(R.id.play);
    assertTrue(service.isPlaying());
    assertEquals(at, service.getCurrentPosition(), 100);
    assertEquals("Tone A", text(R.id.track_title));
  }

  @Test
  public void errorToast() {
    // A one-item playlist whose asset file does not exist. Sending the service its play action
    // directly fails, shows a toast naming the file and leaves the service inactive.
    Playlist missing = new Playlist("x", "Audio40712/x", PlaylistSource.MANUAL, null, null, null,
        Arrays.asList(new AudioItem("missing.wav", "Missing", "", TrackType.ASSET)),
        RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
    service.setPlaylist(missing);
    host.deliver(new Intent(service.getPlayAction(), null, host.app, SoundboardService.class));
    host.run();
    assertEquals("Unable to play missing.wav", ShadowToast.getTextOfLatestToast());
    assertFalse(service.isActive());
    // From here on, every track raises a player error with what 1 and extra 2 at 500 ms. At 600 ms
    // the toast shows both codes in brackets and the title resets.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
      info.scheduleErrorAtOffset(500, 1, 2);
      return info;
    });
    tap(0);
    idle(600);
    assertEquals("Unable to play tone_a.wav (1, 2)", ShadowToast.getTextOfLatestToast());
    assertEquals("No track", text(R.id.track_title));
  }
}
