package com.zenlalix.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page: posts plug-in calls as JSON text to the bridge's message handler and reads the
 * answers and events that the bridge sends back to the page. Tests that use it name
 * {@link RecordingWebView} in their {@code @Config(shadows = …)}.
 */
public final class Page {
  /** Records every script that the bridge runs in the page, where Capacitor's answers arrive. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      synchronized (scripts) {
        scripts.add(script);
      }
    }
  }

  private static final String PREFIX = "window.Capacitor.fromNative(";
  private final AtomicInteger ids = new AtomicInteger();
  private final Map<String, String> listeners = new HashMap<>();
  /** Every answer and event so far, and those that no wait has taken yet. */
  private final List<JSONObject> all = new ArrayList<>();
  private final List<JSONObject> pending = new ArrayList<>();
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;

  public Page() {
    synchronized (RecordingWebView.scripts) {
      RecordingWebView.scripts.clear();
    }
    // The device's WebView package, which the bridge reads at start.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /** Posts a NativePlayer call as the page does and returns its callback id. */
  public String post(String method, String options) {
    String id = "cb" + ids.incrementAndGet();
    MessageHandler handler =
        (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"NativePlayer\",\"methodName\":\""
        + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** Posts a call and waits for its answer. */
  public JSONObject call(String method, String options) {
    String id = post(method, options);
    return await(m -> id.equals(m.optString("callbackId")));
  }

  /** Listens for events, as the page's kept addListener calls do. */
  public void listen(String... events) {
    for (String event : events) listeners.put(event, post("addListener", "{\"eventName\":\"" + event + "\"}"));
  }

  /** The data of the next event of that name that satisfies the test. */
  public JSONObject event(String name, Predicate<JSONObject> test) {
    return await(m -> isEvent(m, name) && test.test(m.optJSONObject("data"))).optJSONObject("data");
  }

  public JSONObject event(String name) {
    return event(name, data -> true);
  }

  /** The data of every event of that name so far. */
  public List<JSONObject> events(String name) {
    pump();
    List<JSONObject> found = new ArrayList<>();
    for (JSONObject m : all) if (isEvent(m, name)) found.add(m.optJSONObject("data"));
    return found;
  }

  private boolean isEvent(JSONObject message, String name) {
    return message.optString("callbackId").equals(listeners.get(name)) && message.has("data");
  }

  /** Runs the main looper on Robolectric's clock until a message from the bridge satisfies the test. */
  public JSONObject await(Predicate<JSONObject> test) {
    long end = System.currentTimeMillis() + 20_000;
    while (System.currentTimeMillis() < end) {
      pump();
      for (JSONObject m : pending) {
        if (test.test(m)) {
          pending.remove(m);
          return m;
        }
      }
      run(10);
    }
    throw new AssertionError("no such message from the bridge; received " + all);
  }

  /** Advances Robolectric's clock in small steps, letting the player's thread keep up. */
  public void run(long ms) {
    for (long t = 0; t < ms; t += 10) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  private void pump() {
    synchronized (RecordingWebView.scripts) {
      for (String script : RecordingWebView.scripts) {
        if (!script.startsWith(PREFIX)) continue;
        try {
          JSONObject message = new JSONObject(script.substring(PREFIX.length(), script.length() - 1));
          all.add(message);
          pending.add(message);
        } catch (JSONException e) {
          throw new AssertionError(e);
        }
      }
      RecordingWebView.scripts.clear();
    }
  }
}
