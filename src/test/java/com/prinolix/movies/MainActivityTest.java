/*
 * Drives MainActivity under Robolectric the way the web layer would: plugin methods are invoked by
 * name through callPluginMethod, and each returned PluginCall is awaited for its resolved JSON or
 * its rejection message. Static helpers launch an activity, seed the emulated media store and
 * answer a pending permission prompt, and AppExample reuses them. The tests check that both
 * plugins are registered, and that audio listing filters, sorts, asks for permission and reports
 * read failures. They also check that the wake lock is one partial, non-reference-counted lock
 * that lapses three hours after the latest acquire.
 */
package com.prinolix.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore.Audio.Media;

import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * JUnit makes a new instance for each test method, so every test starts with a fresh activity.
   */
  private final MainActivity activity = launch();

  static MainActivity launch() {
    // setup() takes the activity through create, start and resume, so onCreate has built the
    // registered plugins before any call.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Calls a plugin method by name, as the web layer does. */
  static PluginCall call(MainActivity activity, String plugin, String method) throws Exception {
    PluginCall call = new PluginCall();
    // The method returns once invoked, but the plugin may finish the call later on another thread
    // or after a permission answer, so results are read through outcome.
    activity.callPluginMethod(plugin, method, call);
    return call;
  }

  /** Waits for the call's outcome: the JSON it resolved, or its rejection message. */
  static String outcome(PluginCall call) throws Exception {
    try {
      // Waits at most ten seconds, after which a TimeoutException escapes. The replace undoes
      // JSONObject's escaping of "/", so content URIs compare as they were inserted.
      return call.getOutcome().get(10, TimeUnit.SECONDS).toString().replace("\\/", "/");
    } catch (ExecutionException rejection) {
      // reject wraps its message in an Exception, which the future hands back as the cause.
      return rejection.getCause().getMessage();
    }
  }

  /** Adds a file to the media store from a line "title|display name|artist|size|MIME type". */
  static String addTrack(String line) {
    // split takes a regex, hence the escaped bar. A line with fewer than five fields throws
    // ArrayIndexOutOfBoundsException, and a non-numeric size throws NumberFormatException.
    String[] fields = line.split("\\|");
    ContentValues values = new ContentValues();
    values.put(Media.TITLE, fields[0]);
    values.put(Media.ARTIST, fields[2]);
    values.put(Media.SIZE, Long.parseLong(fields[3]));
    values.put(Media.MIME_TYPE, fields[4]);
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    Uri uri = resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
    // An insert adds the MIME type's extension to the name; an update keeps it as given.
    values.clear();
    values.put(Media.DISPLAY_NAME, fields[1]);
    resolver.update(uri, values, null, null);
    // This is the content URI the listing reports as uri, so tests build the expected JSON from
    // it.
    return uri.toString();
  }

  /** The user's answer to the app's last permission prompt. */
  static void answer(MainActivity activity, boolean grant) {
    // If the activity never asked, this is null and the lines below throw NullPointerException.
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    if (grant) {
      // The stub bridge ignores the results array, so only this grant decides what the plugin's
      // callback sees.
      shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
    }
    int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
  }

  private String listAudioFiles() throws Exception {
    // Granting up front means the call can complete without a prompt, so tests using this helper
    // never need answer.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
    return outcome(call(activity, "LocalAudioLibrary", "listAudioFiles"));
  }

  private String wakeLock(String method) throws Exception {
    return outcome(call(activity, "BackgroundPlaybackWakeLock", method));
  }

  @Test
  public void startRegistersBothPluginsByName() throws Exception {
    // An empty track list and an empty object show that both names reach registered plugins; an
    // unknown name would fail inside callPluginMethod.
    assertEquals("{\"tracks\":[]}", listAudioFiles());
    assertEquals("{}", wakeLock("acquire"));
  }

  // LocalAudioLibrary

  @Test
  public void listsMp3sByMimeTypeOrNameSortedByTitleIgnoringCase() throws Exception {
    // Beta is kept for its .mp3 name despite an ogg MIME type, and alpha for audio/mpeg despite a
    // name with no extension. Gamma has neither and is dropped, and ignoring case puts alpha
    // before Beta.
    String beta = addTrack("Beta|b.mp3|B|2|audio/ogg");
    addTrack("gamma|c.ogg|C|3|audio/ogg");
    String alpha = addTrack("alpha|a|A|1|audio/mpeg");

    assertEquals("{\"tracks\":[{\"uri\":\"" + alpha + "\",\"title\":\"alpha\",\"name\":\"a\",\"artist\":\"A\",\"size\":1},"
      + "{\"uri\":\"" + beta + "\",\"title\":\"Beta\",\"name\":\"b.mp3\",\"artist\":\"B\",\"size\":2}]}",
      listAudioFiles());
  }

  @Test
  public void withoutPermissionAsksThenADenialRejectsAndAGrantLists() throws Exception {
    // READ_MEDIA_AUDIO is not granted, so the plugin must raise a prompt, or answer would find
    // none and fail.
    PluginCall denied = call(activity, "LocalAudioLibrary", "listAudioFiles");
    answer(activity, false);
    assertEquals("Audio access was denied. Allow music and audio access to scan this device.", outcome(denied));

    // Relaunched: an activity takes one permission request at a time.
    MainActivity restarted = launch();
    PluginCall granted = call(restarted, "LocalAudioLibrary", "listAudioFiles");
    answer(restarted, true);
    assertEquals("{\"tracks\":[]}", outcome(granted));
  }

  @Test
  public void rejectsWhenTheMediaStoreCannotBeRead() throws Exception {
    // Registering no provider for the media authority breaks the query, and the plugin must report
    // that as a rejection rather than an empty list.
    ShadowContentResolver.registerProviderInternal("media", null);
    assertEquals("Android could not read the audio library.", listAudioFiles());
  }

  // BackgroundPlaybackWakeLock

  @Test
  public void acquireHoldsOnePartialLockForThreeHoursFromTheLatestAcquireUntilReleased() throws Exception {
    // Releasing before any acquire must still resolve.
    assertEquals("{}", wakeLock("release"));
    wakeLock("acquire");
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertEquals("com.prinolix.movies:background-playback", shadowOf(lock).getTag());
    assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
    // Not reference counted, so a single release undoes any number of acquires.
    assertFalse(shadowOf(lock).isReferenceCounted());

    // Worked times: the acquire at 0 would lapse at 3h. The second acquire at 3h−1ms moves the end
    // to 6h−1ms, so the lock is held at 6h−2ms and gone 2ms later at 6h.
    Duration justUnderThreeHours = Duration.ofHours(3).minusMillis(1);
    ShadowSystemClock.advanceBy(justUnderThreeHours);
    assertTrue(lock.isHeld());
    wakeLock("acquire");
    ShadowSystemClock.advanceBy(justUnderThreeHours);
    assertTrue(lock.isHeld());
    ShadowSystemClock.advanceBy(Duration.ofMillis(2));
    assertFalse(lock.isHeld());

    // The check stays on lock, so this acquire must re-arm the same lock object.
    wakeLock("acquire");
    assertEquals("{}", wakeLock("release"));
    assertFalse(lock.isHeld());
  }
}
