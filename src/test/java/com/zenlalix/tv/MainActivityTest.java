/*
 * Starts MainActivity through Page and checks that the Capacitor bridge holds NativePlayerPlugin
 * under the id NativePlayer. It then checks that the page gets a failing answer to a load call.
 */
package com.zenlalix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.getcapacitor.PluginHandle;
import com.zenlalix.tv.player.NativePlayerPlugin;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class MainActivityTest {
  @Test
  public void startsTheBridgeWithNativePlayerAndAnswersThePage() {
    Page page = new Page();
    PluginHandle plugin = page.activity.getBridge().getPlugin("NativePlayer");
    assertEquals(NativePlayerPlugin.class, plugin.getInstance().getClass());
    System.out.println("Bridge up in " + page.activity.getLocalClassName() + " with plug-in " + plugin.getId());

    // The empty options carry no url, so the answer carries the url-required message rather than
    // success.
    JSONObject answer = page.call("load", "{}");
    assertFalse(answer.optBoolean("success"));
    assertEquals("A url is required to load a stream.", answer.optJSONObject("error").optString("message"));
  }
}
