/*
 * Runs the app once from the command line: it launches the activity, fills the media store from
 * the file named by the tracks property, lists audio, then acquires and releases the wake lock
 * twice each. Each outcome is printed, along with whether the latest wake lock is held.
 */
package com.prinolix.movies;

import static com.prinolix.movies.MainActivityTest.call;
import static com.prinolix.movies.MainActivityTest.outcome;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** The start, run as README.md says. */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
  @Test
  public void run() throws Exception {
    MainActivity activity = MainActivityTest.launch();
    for (String line : Files.readAllLines(Path.of(System.getProperty("tracks")))) {
      MainActivityTest.addTrack(line);
    }
    PluginCall list = call(activity, "LocalAudioLibrary", "listAudioFiles");
    // A prompt is recorded only if the app asked, and any permission property other than grant
    // answers it with a denial.
    if (shadowOf(activity).getLastRequestedPermission() != null) {
      MainActivityTest.answer(activity, "grant".equals(System.getProperty("permission")));
    }
    System.out.println("listAudioFiles: " + outcome(list));

    for (String method : new String[] {"acquire", "acquire", "release", "release"}) {
      String result = outcome(call(activity, "BackgroundPlaybackWakeLock", method));
      System.out.println(method + ": " + result + ", wake lock held: "
        + ShadowPowerManager.getLatestWakeLock().isHeld());
    }
  }
}
