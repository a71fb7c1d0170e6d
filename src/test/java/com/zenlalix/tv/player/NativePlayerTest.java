/*
 * Drives NativePlayer end to end under Robolectric, posting calls as the web page would and
 * waiting on the answers and events the bridge sends back. Before each test a local HTTP server
 * starts over the /media test resources, and it records each request's headers. A fresh Page then
 * runs MainActivity and subscribes to the plug-in's seven events. Some checks read the plug-in's
 * surface field and that object's player field by reflection to inspect the ExoPlayer. Others
 * treat the first child of the WebView's parent as the video layer.
 */
package com.zenlalix.tv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.media3.exoplayer.ExoPlayer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.zenlalix.tv.Page;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Drives the NativePlayer plug-in through MainActivity's bridge, as the web page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class NativePlayerTest {
  private HttpServer server;
  /**
   * Headers of each request in arrival order, so index 0 is the first request the player made.
   */
  private final List<Headers> requests = new ArrayList<>();
  private Page page;

  /** Serves the test media, with byte ranges, and 404s anything else. */
  @Before
  public void start() throws Exception {
    // Port 0 lets the system choose a free port, which url() reads back from the server's address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestHeaders());
      // The request path maps onto a classpath resource, so /subs.mkv becomes /media/subs.mkv; a
      // missing resource gives null and a 404.
      InputStream in = getClass().getResourceAsStream("/media" + exchange.getRequestURI().getPath());
      if (in == null) {
        // A length of -1 sends no body.
        exchange.sendResponseHeaders(404, -1);
      } else {
        byte[] data = in.readAllBytes();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the start of a Range header is honoured: bytes=100-199 gives from = 100, and the
        // rest of the file is sent whatever end was asked for.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (range != null) {
          // Example: a 1000-byte file with from = 100 gives bytes 100-999/1000.
          exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        // The declared length matches the write below, and 206 marks a partial answer.
        exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
        exchange.getResponseBody().write(data, from, data.length - from);
      }
      exchange.close();
    });
    server.start();
    // The page is built after the server is up, and listen's addListener ids are how Page later
    // recognises each event.
    page = new Page();
    page.listen("buffering", "ready", "tracks", "playing", "timeupdate", "ended", "error");
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private String url(String file) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
  }

  /**
   * Waits for the ready event with this loadId, so ready events from earlier loads are skipped.
   */
  private JSONObject load(String file, int loadId) {
    assertTrue(page.call("load", "{\"url\":\"" + url(file) + "\",\"loadId\":" + loadId + "}").optBoolean("success"));
    return page.event("ready", e -> e.optInt("loadId") == loadId);
  }

  /**
   * getDeclaredField looks only at the runtime class itself, so a field inherited from a
   * superclass is not found.
   */
  private static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  private ExoPlayer player() throws Exception {
    Object surface = field(page.activity.getBridge().getPlugin("NativePlayer").getInstance(), "surface");
    // Gives null while the plug-in's surface field is null.
    return surface == null ? null : (ExoPlayer) field(surface, "player");
  }

  private WebView webView() {
    return page.activity.getBridge().getWebView();
  }

  private View firstLayer() {
    return ((ViewGroup) webView().getParent()).getChildAt(0);
  }

  @Test
  public void loadSendsHeadersAndAnnouncesTheStream() {
    // X-Empty has an empty value and is expected not to be sent. startPositionMs should come back
    // as the ready event's positionMs.
    assertTrue(page.call("load", "{\"url\":\"" + url("subs.mkv") + "\",\"userAgent\":\"TvTest/1\","
        + "\"headers\":{\"X-Token\":\"abc\",\"X-Empty\":\"\"},\"startPositionMs\":5000,\"loadId\":7}").optBoolean("success"));
    JSONObject ready = page.event("ready");
    assertEquals(7, ready.optInt("loadId"));
    assertEquals(20_000, ready.optLong("durationMs"));
    assertEquals(5_000, ready.optLong("positionMs"));
    assertEquals(7, page.event("tracks").optInt("loadId"));
    assertEquals("TvTest/1", requests.get(0).getFirst("User-Agent"));
    assertEquals("abc", requests.get(0).getFirst("X-Token"));
    assertFalse(requests.get(0).containsKey("X-Empty"));

    // While a stream shows, the layer under the page is a visible SurfaceView and the WebView is
    // transparent.
    assertTrue(firstLayer() instanceof SurfaceView);
    assertEquals(View.VISIBLE, firstLayer().getVisibility());
    assertEquals(Color.TRANSPARENT, shadowOf(webView()).getBackgroundColor());

    page.call("seek", "{\"positionMs\":1000}");
    // A seek should end in buffering false without a second ready event.
    page.event("buffering", e -> !e.optBoolean("buffering"));
    assertEquals(1, page.events("ready").size());
  }

  @Test
  public void playPausesAndEnds() {
    load("subs.mkv", 1);
    page.call("play", "{}");
    assertTrue(page.event("playing").optBoolean("playing"));
    long first = page.event("timeupdate").optLong("positionMs");
    // Two timeupdates with rising positions show that playback advances.
    assertTrue(page.event("timeupdate").optLong("positionMs") > first);
    page.call("pause", "{}");
    assertFalse(page.event("playing").optBoolean("playing"));

    // A second load replaces the first, and ended must carry the new loadId 2.
    load("tracks.mkv", 2);
    page.call("play", "{}");
    assertEquals(2, page.event("ended").optInt("loadId"));
  }

  @Test
  public void seekMovesThePosition() {
    load("subs.mkv", 1);
    assertTrue(page.call("seek", "{\"positionMs\":12000}").optBoolean("success"));
    page.call("play", "{}");
    assertTrue(page.event("timeupdate").optLong("positionMs") >= 12_000);

    // Without positionMs the call is refused with this message.
    JSONObject answer = page.call("seek", "{}");
    assertEquals("A positionMs is required to seek.", answer.optJSONObject("error").optString("message"));
  }

  /**
   * Subtracts the last timeupdate position before running the clock from the last one after it,
   * e.g. 3000 then 5000 gives 2000. Both lists must be non-empty, which is why callers wait for a
   * timeupdate first.
   */
  private long advance(long ms) {
    List<JSONObject> before = page.events("timeupdate");
    page.run(ms);
    List<JSONObject> after = page.events("timeupdate");
    return after.get(after.size() - 1).optLong("positionMs") - before.get(before.size() - 1).optLong("positionMs");
  }

  @Test
  public void rateChangesTheSpeed() {
    load("subs.mkv", 1);
    page.call("play", "{}");
    page.event("timeupdate");
    long normal = advance(2000);
    page.call("setRate", "{\"rate\":2}");
    page.event("timeupdate");
    // At rate 2 the same 2000 ms should cover about twice the position, within 20 percent either
    // way.
    double ratio = advance(2000) / (double) normal;
    assertTrue("ratio " + ratio, ratio > 1.6 && ratio < 2.4);
  }

  @Test
  public void volumeFollowsAndMuteSilences() throws Exception {
    load("subs.mkv", 1);
    page.call("setVolume", "{\"volume\":0.5}");
    assertEquals(0.5f, player().getVolume(), 0.001f);
    // With muted set, the volume is expected to read 0 even though 0.5 is passed again.
    page.call("setVolume", "{\"volume\":0.5,\"muted\":true}");
    assertEquals(0f, player().getVolume(), 0f);
  }

  /**
   * Reads the selected flag of the index-th entry in a tracks event's audio or text array.
   */
  private static boolean selected(JSONObject tracks, String type, int index) {
    return tracks.optJSONArray(type).optJSONObject(index).optBoolean("selected");
  }

  @Test
  public void tracksAreChosenByIndex() throws Exception {
    load("tracks.mkv", 1);
    JSONObject tracks = page.event("tracks");
    assertEquals(2, tracks.optJSONArray("audio").length());
    assertEquals(2, tracks.optJSONArray("text").length());

    page.call("selectAudioTrack", "{\"index\":1}");
    // Earlier tracks events still show the old choice, so it waits for one that reflects the call.
    tracks = page.event("tracks", t -> selected(t, "audio", 1));
    assertFalse(selected(tracks, "audio", 0));
    page.call("selectTextTrack", "{\"index\":1}");
    tracks = page.event("tracks", t -> selected(t, "text", 1));
    assertFalse(selected(tracks, "text", 0));

    Object before = player().getTrackSelectionParameters();
    // Index 5 with only two audio tracks is expected to leave the selection parameters equal to
    // before.
    page.call("selectAudioTrack", "{\"index\":5}");
    assertEquals(before, player().getTrackSelectionParameters());

    // -1 turns text off: no text track stays selected and track 0 does not take track 1's place.
    page.call("selectTextTrack", "{\"index\":-1}");
    tracks = page.event("tracks", t -> !selected(t, "text", 1));
    assertFalse(selected(tracks, "text", 0));
  }

  @Test
  public void stopHidesTheLayerAndReleaseTearsItDown() throws Exception {
    load("subs.mkv", 3);
    page.call("play", "{}");
    page.event("playing", e -> e.optBoolean("playing"));
    ExoPlayer player = player();
    View layer = firstLayer();

    // stop hides the layer, turns the WebView background black and reports playing with loadId 0.
    // The next load reuses the same ExoPlayer.
    page.call("stop", "{}");
    assertEquals(View.GONE, layer.getVisibility());
    assertEquals(Color.BLACK, shadowOf(webView()).getBackgroundColor());
    assertEquals(0, page.event("playing").optInt("loadId"));
    load("subs.mkv", 4);
    assertSame(player, player());

    // release takes the layer out of the view tree, and the next load builds a new player and a
    // new SurfaceView layer.
    page.call("release", "{}");
    assertNull(layer.getParent());
    load("subs.mkv", 5);
    assertNotSame(player, player());
    assertNotSame(layer, firstLayer());
    assertTrue(firstLayer() instanceof SurfaceView);
  }

  @Test
  public void errorsTellTheirKind() throws Exception {
    // With no loadId given, the missing file's 404 is expected to come back as an http error
    // carrying that status.
    page.call("load", "{\"url\":\"" + url("missing.mkv") + "\"}");
    JSONObject error = page.event("error");
    assertEquals("http", error.optString("kind"));
    assertEquals(404, error.optInt("httpStatus"));

    int closed;
    // Opening and closing a socket yields a port with no listener, so the load cannot connect.
    try (ServerSocket socket = new ServerSocket(0)) {
      closed = socket.getLocalPort();
    }
    page.call("load", "{\"url\":\"http://127.0.0.1:" + closed + "/subs.mkv\"}");
    assertEquals("network", page.event("error").optString("kind"));
  }

  @Test
  public void backgroundPausesAndDestroyReleases() {
    load("subs.mkv", 1);
    page.call("play", "{}");
    page.event("playing", e -> e.optBoolean("playing"));
    View layer = firstLayer();
    // Pausing the activity is expected to stop playback, and stopping and destroying it to remove
    // the layer.
    page.controller.pause();
    assertFalse(page.event("playing").optBoolean("playing"));
    page.controller.stop().destroy();
    assertNull(layer.getParent());
  }
}
