/*
 * Keeps the CPU running during background playback by holding one partial wake lock, which is
 * created on first use and shared by both calls. `acquire` (re)starts the lock with a fixed
 * timeout, and `release` drops it only if it is held.
 */
package com.prinolix.movies;

import android.content.Context;
import android.os.PowerManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BackgroundPlaybackWakeLock")
public class BackgroundPlaybackWakeLockPlugin extends Plugin {

  /**
   * 3 × 60 × 60 × 1000 = 10,800,000 ms, or three hours; the lock frees itself after this even if
   * `release` is never called.
   */
  private static final long MAX_PLAYBACK_WAKE_LOCK_MS = 3 * 60 * 60 * 1000L;

  private PowerManager.WakeLock playbackWakeLock;

  @PluginMethod
  public void acquire(PluginCall call) {
    PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

    if (powerManager == null) {
      call.reject("The Android power service is unavailable.");
      return;
    }

    // Guards the lazy creation and the release-then-acquire pair against overlapping calls on the
    // shared lock.
    synchronized (this) {
      if (playbackWakeLock == null) {
        playbackWakeLock = powerManager.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK,
          getContext().getPackageName() + ":background-playback"
        );
        // With reference counting off, a single `release` undoes any number of earlier acquires.
        playbackWakeLock.setReferenceCounted(false);
      }

      // Releasing first means each `acquire` starts a fresh three-hour timeout.
      if (playbackWakeLock.isHeld()) {
        playbackWakeLock.release();
      }

      playbackWakeLock.acquire(MAX_PLAYBACK_WAKE_LOCK_MS);
    }

    call.resolve();
  }

  @PluginMethod
  public void release(PluginCall call) {
    synchronized (this) {
      if (playbackWakeLock != null && playbackWakeLock.isHeld()) {
        playbackWakeLock.release();
      }
    }

    call.resolve();
  }
}
