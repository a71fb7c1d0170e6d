/*
 * Starts the Capacitor bridge activity with the native player plugin registered, so the app's web
 * layer can reach that plugin.
 */
package com.zenlalix.tv;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.zenlalix.tv.player.NativePlayerPlugin;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register the native player plugin before super.onCreate().
    registerPlugin(NativePlayerPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
