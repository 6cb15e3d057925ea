/*
 * Registers the two native plugins with the Capacitor bridge when the app starts.
 */
package com.prinolix.movies;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(LocalAudioLibraryPlugin.class);
    registerPlugin(BackgroundPlaybackWakeLockPlugin.class);
    // Registration must come before `super.onCreate`, which builds the bridge.
    super.onCreate(savedInstanceState);
  }
}
