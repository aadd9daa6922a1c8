/*
 * Unit checks of Playlist's current index, of advance and rewind under each repeat mode, and of
 * item look-ups and the same-playlist rule. All cases use one three-item playlist with paths a, b
 * and c. The advance helper sets a starting index, advances and returns "moved:index", so each
 * case fits in a single assertion.
 */
package com.misaria.naghamat;

import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  static AudioItem item(String path) {
    return new AudioItem(path, path, "", TrackType.ASSET);
  }

  static Playlist playlist(String id, RepeatMode mode) {
    return new Playlist(id, "Audio40712/" + id, PlaylistSource.MANUAL, null, null, null,
        List.of(item("a"), item("b"), item("c")), mode, ShuffleMode.SEQUENTIAL);
  }

  /** Sets the current index, advances and tells "moved:index". */
  static String advance(Playlist p, int from, AdvanceReason reason) {
    p.setCurrentIndex(from);
    return p.advance(reason) + ":" + p.getCurrentIndex();
  }

  static int rewind(Playlist p, int from) {
    p.setCurrentIndex(from);
    p.rewind();
    return p.getCurrentIndex();
  }

  @Test
  public void currentIndexAndRestoreState() {
    Playlist p = playlist("p", RepeatMode.OFF);
    // A new playlist has no current item, and -1 never counts as current. Index 3 is past the end:
    // restoreState(3) keeps the current index at 1, while setCurrentIndex(3) resets it to -1.
    assertEquals(-1, p.getCurrentIndex());
    assertNull(p.getCurrentItem());
    assertFalse(p.isCurrentIndex(-1));
    p.restoreState(1);
    assertEquals("b", p.getCurrentItem().getPath());
    assertTrue(p.isCurrentIndex(1));
    p.restoreState(3);
    assertEquals(1, p.getCurrentIndex());
    p.setCurrentIndex(3);
    assertEquals(-1, p.getCurrentIndex());
  }

  @Test
  public void advanceAndRewindUnderEachRepeatMode() {
    Playlist off = playlist("p", RepeatMode.OFF);
    // With OFF, advancing from -1 goes to 0. At index 2, the last, advance neither moves nor wraps
    // for either reason. Rewind stops at 0.
    assertEquals("true:0", advance(off, -1, AdvanceReason.MANUAL));
    assertEquals("true:2", advance(off, 1, AdvanceReason.COMPLETED));
    assertEquals("false:2", advance(off, 2, AdvanceReason.MANUAL));
    assertEquals("false:2", advance(off, 2, AdvanceReason.COMPLETED));
    assertEquals(0, rewind(off, 0));
    assertEquals(1, rewind(off, 2));

    Playlist one = playlist("p", RepeatMode.ONE_TRACK);
    // With ONE_TRACK, a completion stays on the same index yet reports a move, but from -1 nothing
    // moves. A manual advance still steps forward and stops at the end.
    assertEquals("true:1", advance(one, 1, AdvanceReason.COMPLETED));
    assertEquals("false:-1", advance(one, -1, AdvanceReason.COMPLETED));
    assertEquals("true:2", advance(one, 1, AdvanceReason.MANUAL));
    assertEquals("false:2", advance(one, 2, AdvanceReason.MANUAL));
    assertEquals(0, rewind(one, 0));

    Playlist all = playlist("p", RepeatMode.ALL_TRACKS);
    // With ALL_TRACKS, advance wraps from 2 to 0 for both reasons, and rewind wraps from 0 to 2.
    assertEquals("true:0", advance(all, 2, AdvanceReason.MANUAL));
    assertEquals("true:0", advance(all, 2, AdvanceReason.COMPLETED));
    assertEquals("true:1", advance(all, 0, AdvanceReason.COMPLETED));
    assertEquals(2, rewind(all, 0));
  }

  @Test
  public void lookUpsAndTheSamePlaylistRule() {
    Playlist p = playlist("p", RepeatMode.OFF);
    // An item that differs only in track type is not found, and null gives -1. indexOfPath matches
    // on the path alone.
    assertEquals(2, p.indexOf(item("c")));
    assertEquals(-1, p.indexOf(new AudioItem("c", "c", "", TrackType.REMOTE)));
    assertEquals(-1, p.indexOf(null));
    assertEquals(1, p.indexOfPath("b"));
    assertEquals(-1, p.indexOfPath("d"));

    // Sameness follows the id: the same id with another repeat mode counts as the same playlist,
    // while another id or null does not. In each case differsFrom gives the opposite answer.
    Playlist same = playlist("p", RepeatMode.ALL_TRACKS), other = playlist("o", RepeatMode.OFF);
    assertTrue(p.isSameAs(same) && !p.differsFrom(same));
    assertFalse(p.isSameAs(other) || !p.differsFrom(other));
    assertFalse(p.isSameAs(null) || !p.differsFrom(null));
  }
}
