/*
 * Robolectric tests of the audio cache service, driven through the activity's context menu on a
 * four-row playlist of remote items and checked through the broadcasts the service sends and the
 * status it keeps per item. A local HTTP server answers every path: paths with "page" come back as
 * HTML, with "gone" as 404, and with "slow" stall after ten bytes until the release latch opens.
 * setUp builds the Host before the activity, so the activity's bindings reach the real services,
 * then swaps in the test playlist. Each test selects menu groups and calls host.run() to deliver
 * the service intents they start.
 */
package com.misaria.naghamat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  /**
   * Prefixes of the app's extra names and of the cache service's action names.
   */
  static final String X = "com.misaria.naghamat.extra.", B = "com.misaria.naghamat.AudioCache.";
  static final byte[] BODY = "0123456789".getBytes(StandardCharsets.US_ASCII);
  /**
   * Holds the "slow" response open; tearDown opens it so the handler can end before the server
   * stops.
   */
  final CountDownLatch release = new CountDownLatch(1);
  HttpServer server;
  Host host;
  Audio40712 activity;
  AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which url() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String p = ex.getRequestURI().getPath();
      ex.getResponseHeaders().set("Content-Type", p.contains("page") ? "text/html" : "audio/mpeg");
      // A length of 0 sends a chunked body of any length, so "slow" can write a second part later.
      ex.sendResponseHeaders(p.contains("gone") ? 404 : 200, 0);
      OutputStream out = ex.getResponseBody();
      out.write(BODY);
      out.flush();
      try {
        // Writes the second part only if released within 30 seconds.
        if (p.contains("slow") && release.await(30, TimeUnit.SECONDS)) out.write(BODY);
      } catch (InterruptedException e) {
      }
      ex.close();
    });
    server.start();
    // Set before the activity is built, so the cache starts with storage available.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    host = new Host();
    activity = Robolectric.buildActivity(Audio40712.class).setup().get();
    host.run();
    cache = activity.cacheService;
    List<AudioItem> items = new ArrayList<>();
    // Rows 0 to 3 are a, page, gone and slow, the indexes select(group, row) uses.
    for (String n : new String[] {"a", "page", "gone", "slow"})
      items.add(new AudioItem(url(n), n, "", TrackType.REMOTE));
    activity.playlist = new Playlist("t", "t", PlaylistSource.MANUAL, null, null, null, items,
        RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
    // Refreshes the list so the context menu acts on the new playlist.
    activity.updateList(activity.getListView());
  }

  @After
  public void tearDown() {
    release.countDown();
    server.stop(0);
  }

  String url(String name) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + ".mp3";
  }

  void select(int group, int row) {
    Host.select(activity, group, row);
  }

  /** The cache service's broadcasts of that action about key. */
  List<Intent> sent(String action, String key) {
    // Matches the key in any of three extras, so one helper finds both the URL-keyed broadcasts
    // and the file-name-keyed SAVED ones.
    return shadowOf(host.app).getBroadcastIntents().stream()
        .filter(i -> (B + "broadcast." + action).equals(i.getAction()) && Stream.of("FROM_URI", "FILE",
            "FILENAME").anyMatch(e -> key.equals(i.getStringExtra(X + e))))
        .collect(Collectors.toList());
  }

  List<String> statuses(String key) {
    // The STATUS extra of each STATUS_CHANGE broadcast, in the order sent.
    return sent("STATUS_CHANGE", key).stream().map(i -> i.getStringExtra(X + "STATUS"))
        .collect(Collectors.toList());
  }

  @Test
  public void downloadThenAlreadyInCache() throws Exception {
    String a = url("a");
    // Group 11 downloads and then plays: the DOWNLOADED broadcast carries AUTOPLAY true and the
    // status ends at STREAMING.
    select(11, 0);
    host.run();
    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "STREAMING"), statuses(a));
    File file = new File(cache.getPath(a));
    assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
    assertArrayEquals(BODY, java.nio.file.Files.readAllBytes(file.toPath()));
    assertTrue(sent("DOWNLOADED", a).get(0).getBooleanExtra(X + "AUTOPLAY", false));
    assertTrue(cache.getItem(a).isFlagged());
    SoundboardService audio = host.service(SoundboardService.class);
    assertTrue(audio.isPlaying());
    assertEquals(a, audio.getCurrentItem().getPath());

    // Group 12 on a cached item answers ALREADY_IN_CACHE without autoplay and leaves the item
    // READY.
    select(12, 0);
    host.run();
    assertFalse(sent("ALREADY_IN_CACHE", a).get(0).getBooleanExtra(X + "AUTOPLAY", true));
    assertEquals(ItemStatus.READY, cache.getStatus(a));
  }

  @Test
  public void refusedTypeAndFailedDownloadEndInError() {
    // Each case ends in ERROR with no file left behind: a refused content type, an HTTP error and
    // a read that times out.
    select(12, 1);
    select(12, 2);
    select(12, 3); // the server stalls: the read times out
    host.run();
    for (String n : new String[] {"page", "gone", "slow"}) {
      assertEquals(ItemStatus.ERROR, cache.getStatus(url(n)));
      assertFalse(new File(cache.getPath(url(n))).exists());
    }
    // The error message names the cause, either the refused type or the status code.
    assertTrue(sent("ERROR", url("page")).get(0).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
    assertTrue(sent("ERROR", url("gone")).get(0).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
  }

  @Test
  public void cancelWhileDownloading() throws Exception {
    String s = url("slow"), a = url("a");
    select(12, 3);
    // The downloader runs on its own worker thread, as Android runs an IntentService
    ServiceController<FileDownloader> downloader =
        Robolectric.buildService(FileDownloader.class).create();
    // Start id 1 goes to the slow download; the loop below gives ids 2 to 5 to the next four
    // intents.
    downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 1);
    // Waits until the slow download has begun.
    await(s, ItemStatus.DOWNLOADING);
    select(12, 0); // queued behind the running download, then cancelled
    select(13, 0);
    select(13, 3);
    select(12, 2); // ends in an error once the queue has reached it
    // Delivers the four intents in the order the selects queued them: the start for a, the cancels
    // for a and slow, the start for gone.
    for (int id = 2; id <= 5; id++) {
      Intent next = shadowOf(host.app).getNextStartedService();
      if (id == 3 || id == 4) // the queued item's cancel, then the running one's
        assertEquals("com.misaria.naghamat.FileDownloader.action.CANCEL", next.getAction());
      downloader.withIntent(next).startCommand(0, id);
    }
    // Lets the server send the rest, so the stalled read returns.
    release.countDown();
    await(s, ItemStatus.CANCELLED);
    assertFalse(new File(cache.getPath(s)).exists());
    await(url("gone"), ItemStatus.ERROR);
    // The queued item was cancelled before it began, so it never reached DOWNLOADING.
    assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statuses(a));
    assertFalse(new File(cache.getPath(a)).exists());
    downloader.destroy();
  }

  void await(String key, ItemStatus status) throws InterruptedException {
    // Polls up to 500 times every 10 ms, about five seconds, idling the main looper each round so
    // broadcasts posted from the worker thread are handled.
    for (int i = 0; i < 500 && cache.getStatus(key) != status; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(status, cache.getStatus(key));
  }

  @Test
  public void deleteCachedFileAndItemWhoseFileIsGone() {
    String a = url("a");
    select(12, 0);
    host.run();
    String path = cache.getPath(a);
    // Group 19 deletes the cached file; the DELETED broadcast carries its former path, and the
    // item stays READY but unflagged.
    select(19, 0);
    host.run();
    assertFalse(new File(path).exists());
    assertEquals(path, sent("DELETED", a).get(0).getStringExtra(X + "TO_PATH"));
    assertEquals(ItemStatus.READY, cache.getStatus(a));
    assertFalse(cache.getItem(a).isFlagged());

    select(12, 0);
    host.run();
    // The file is removed outside the service and DELETE is delivered directly: no second DELETED
    // broadcast is sent, yet the item is still reset.
    assertTrue(new File(path).delete());
    host.deliver(new Intent(B + "action.DELETE", null, host.app, AudioCacheService.class)
        .putExtra(X + "FROM_URI", a));
    host.run();
    assertEquals(1, sent("DELETED", a).size());
    assertEquals(ItemStatus.READY, cache.getStatus(a));
    assertFalse(cache.getItem(a).isFlagged());
  }

  /** A device with no network. */
  @Implements(className = "com.misaria.naghamat.NetworkChecker")
  public static class Offline {
    /**
     * Replaces NetworkChecker.isAvailable() so every check reports no network.
     */
    @Implementation
    protected static boolean isAvailable() {
      return false;
    }
  }

  @Test
  @Config(shadows = Offline.class, instrumentedPackages = "com.misaria.naghamat")
  public void deleteWhileOffline() throws Exception {
    String a = url("a");
    // The file is placed where the cache would put it and registered by hand, so no download,
    // which would need a network, takes place.
    File file = new File(cache.createPath(a));
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());
    cache.setPath(a, file.getPath());
    select(19, 0);
    host.run();
    assertFalse(file.exists());
    assertEquals(1, sent("DELETED", a).size());
  }

  @Test
  public void enqueuedItemIsDownloadedBySync() {
    String a = url("a");
    // Progress is set before enqueuing; group 18 must reset it to 0 and mark the item QUEUED.
    cache.setProgress(a, 50);
    select(18, 0);
    assertEquals(ItemStatus.QUEUED, cache.getStatus(a));
    assertEquals(0, cache.getItem(a).progress);
    // The update then starts the queued download.
    Audio40712.updateState();
    host.run();
    assertEquals(ItemStatus.DOWNLOADED, cache.getStatus(a));
  }

  @Test
  public void syncFollowsPlaybackAndStorage() {
    String a = url("a");
    // Group 14 streams the item and group 17 stops it.
    select(14, 0);
    host.run();
    assertEquals(ItemStatus.STREAMING, cache.getStatus(a));
    select(17, 0);
    host.run();
    assertEquals(ItemStatus.STOPPED, cache.getStatus(a));

    select(12, 0);
    host.run();
    // Once cached the item is flagged; with storage removed, the next update clears the flag.
    Audio40712.updateState();
    assertTrue(cache.getItem(a).isFlagged());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    Audio40712.updateState();
    assertFalse(cache.getItem(a).isFlagged());
  }

  @Test
  public void cacheIndexSavedAndLoaded() {
    String a = url("a");
    // The default index file is loaded at start.
    assertEquals("Audio40712_cache.dat", cache.loadedFile);
    select(12, 0);
    host.run();
    host.deliver(new Intent(B + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
        .putExtra(X + "FILENAME", "x.dat"));
    host.run();
    assertEquals(1, sent("SAVED", "x.dat").size());
    // Spoils the live status, so the load must bring back DOWNLOADED from x.dat.
    cache.setStatus(a, ItemStatus.ERROR);
    host.deliver(new Intent(B + "action.LOAD_CACHE", null, host.app, AudioCacheService.class)
        .putExtra(X + "FILENAME", "x.dat"));
    host.run();
    assertEquals("x.dat", cache.loadedFile);
    assertEquals(ItemStatus.DOWNLOADED, cache.getStatus(a));
    assertTrue(new File(cache.getPath(a)).exists());

    // Another index: the loaded one is saved first, the pending one loaded after SAVED
    cache.requestLoad("y.dat");
    // requestLoad only records the file; the save and the load happen when host.run() delivers
    // their intents.
    assertEquals("y.dat", cache.pendingFile);
    assertFalse(cache.loading);
    host.run();
    assertEquals(2, sent("SAVED", "x.dat").size());
    assertEquals("y.dat", cache.loadedFile);
    assertEquals("", cache.pendingFile);
    // a is not in y.dat's index, which this test never wrote.
    assertFalse(cache.isTracked(a));
  }
}
