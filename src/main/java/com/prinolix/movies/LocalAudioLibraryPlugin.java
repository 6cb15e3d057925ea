/*
 * Lists MP3 files from the device's shared media store for the web layer. `listAudioFiles` checks
 * the read permission that fits the Android version. If it is missing, it asks for it and resumes
 * in `handleAudioPermissionResult`. Both paths end in `queryAudioFiles`, which queries on a
 * background executor and resolves with a `tracks` array of uri, title, name, artist and size.
 */
package com.prinolix.movies;

import android.Manifest;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
  name = "LocalAudioLibrary",
  permissions = {
    @Permission(alias = "audioLibrary", strings = { Manifest.permission.READ_MEDIA_AUDIO }),
    @Permission(alias = "audioLibraryLegacy", strings = { Manifest.permission.READ_EXTERNAL_STORAGE })
  }
)
public class LocalAudioLibraryPlugin extends Plugin {

  @PluginMethod
  public void listAudioFiles(PluginCall call) {
    String permissionAlias = getAudioPermissionAlias();

    if (getPermissionState(permissionAlias) != PermissionState.GRANTED) {
      // The callback name string must match `handleAudioPermissionResult` exactly, since the call
      // is resumed there after the prompt closes.
      requestPermissionForAlias(permissionAlias, call, "handleAudioPermissionResult");
      return;
    }

    queryAudioFiles(call);
  }

  @PermissionCallback
  private void handleAudioPermissionResult(PluginCall call) {
    String permissionAlias = getAudioPermissionAlias();

    // Checked again because the user may have denied the prompt.
    if (getPermissionState(permissionAlias) != PermissionState.GRANTED) {
      call.reject("Audio access was denied. Allow music and audio access to scan this device.");
      return;
    }

    queryAudioFiles(call);
  }

  private String getAudioPermissionAlias() {
    // From Android 13 (TIRAMISU) reading audio needs READ_MEDIA_AUDIO; older versions use
    // READ_EXTERNAL_STORAGE.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      ? "audioLibrary"
      : "audioLibraryLegacy";
  }

  private void queryAudioFiles(PluginCall call) {
    execute(() -> {
      String[] projection = {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.SIZE
      };
      // A row matches if its MIME type is audio/mpeg or its display name ends in .mp3, so a file
      // with an odd MIME type still appears. The two placeholders are bound in order from
      // `selectionArgs`.
      String selection =
        "(" + MediaStore.Audio.Media.MIME_TYPE + " = ? OR " +
        MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ?)";
      String[] selectionArgs = { "audio/mpeg", "%.mp3" };
      JSArray tracks = new JSArray();

      // Sorted by title ignoring case; try-with-resources closes the cursor on every path.
      try (Cursor cursor = getContext().getContentResolver().query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        projection,
        selection,
        selectionArgs,
        MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC"
      )) {
        // A null cursor means the resolver could not run the query.
        if (cursor == null) {
          call.reject("Android could not read the audio library.");
          return;
        }

        // A missing column throws here and is turned into a rejection by the catch below.
        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
        int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
        int artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
        int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);

        while (cursor.moveToNext()) {
          long id = cursor.getLong(idColumn);
          Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
          JSObject track = new JSObject();
          track.put("uri", uri.toString());
          track.put("title", cursor.getString(titleColumn));
          track.put("name", cursor.getString(nameColumn));
          track.put("artist", cursor.getString(artistColumn));
          track.put("size", cursor.getLong(sizeColumn));
          tracks.put(track);
        }

        call.resolve(new JSObject().put("tracks", tracks));
      } catch (Exception exception) {
        // Any failure while querying or reading rows rejects the call with the exception attached.
        call.reject("Could not read MP3 files from this device.", exception);
      }
    });
  }
}
