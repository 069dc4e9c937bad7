package com.cysadex.call;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.cysadex.common.Logger;
import com.cysadex.common.ManagedCursor;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.util.CloseableUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers that copy the branded ringtone from assets into a file, register it in the media
 * store and prune duplicate or orphaned entries. All state is static, so it is shared by every
 * caller in the process.
 */
public class RingToneInstaller
{
  private static final Logger sLog = new Logger(RingToneInstaller.class);

  private static final String INTERNAL_RINGTONE_FILENAME = "ringtone.mp3";
  /**
   * Set when an install is skipped for lack of storage permission. checkInstalledAfterPermissions
   * clears it and retries once.
   */
  private static boolean sPendingInstall = false;

  /**
   * Looks for a ringtone which matches the name in the string
   * resource.
   * @return - non null Uri of the ringtone
   */
  public static Uri getRingToneUri(Context context)
  {
    Uri uri = null;
    String brandRingtoneName = context.getString(R.string.BRAND_RINGTONE_NAME);
    RingtoneManager rm = new RingtoneManager(context);

    // Row position, used to turn the matching row into a Uri. It must advance on every
    // non-matching row or the wrong ringtone is returned.
    int i = 0;

    Cursor cursor = rm.getCursor();

    try
    {
      while (cursor.moveToNext())
      {
        if (brandRingtoneName.equals(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)))
        {
          uri = rm.getRingtoneUri(i);
          break;
        }

        i++;
      }

      // Falls back to the system default ringtone so callers never get null.
      if (uri == null)
      {
        uri = Settings.System.DEFAULT_RINGTONE_URI;
      }
    }
    finally
    {
      // Runs in finally so an exception while reading a row still releases the cursor.
      cursor.deactivate();
    }

    return uri;
  }

  /**
   * Installs the branded ringtone if it is not already present, then makes sure
   * only one entry for it exists.
   *
   * This requires an entry in the Audio database, so it will only show up for
   * intents requesting Ringtone audio.
   */
  public static void checkInstalled(Context context)
  {
    File filesDir = context.getFilesDir();
    File ringtone;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      // Marshmallow onwards requires a specific permission to write to the external storage
      // directory (until Q, where the media store writes the file). If we don't have it, return
      // early for now, setting sPendingInstall to remember we want to come back once it is granted.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
          context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED)
      {
        sLog.info("Can't install now, no external permissions - wait for them to be granted");
        sPendingInstall = true;
        return;
      }

      // From M onwards the file goes in the shared public Ringtones directory. Below M it goes
      // under the app's files directory.
      ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                          INTERNAL_RINGTONE_FILENAME);
    }
    else
    {
      ringtone = new File(filesDir, INTERNAL_RINGTONE_FILENAME);
    }

    // The path is captured before ringtone may be set to null on a failed copy, so the cleanup at
    // the end still has a path to work with.
    String ringtonePath = ringtone.getAbsolutePath();

    // Create the file if there isn't one...
    // I'll assume that if the file exists, it is the correct one.
    if (!ringtone.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    {
      installThroughMediaStore(context);
    }
    else if (!ringtone.exists())
    {
      InputStream in = null;
      OutputStream out = null;

      try
      {
        in = context.getAssets().open(INTERNAL_RINGTONE_FILENAME);
        out = new FileOutputStream(ringtone);

        byte[] buffer = new byte[in.available()];
        in.read(buffer);
        out.write(buffer);
      }
      catch (IOException e1)
      {
        sLog.exception("Failed to install ringtone", e1);
        // The partial file goes, so a later check installs it again. Setting this to null skips
        // creating the database entry for a file that failed to copy. Cleanup still runs afterwards.
        ringtone.delete();
        ringtone = null;
      }

      // Closed outside the try, so the streams are released whether or not the copy succeeded.
      CloseableUtils.safeClose(in);
      CloseableUtils.safeClose(out);

      if (ringtone != null)
      {
        // Create the database entry
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, ringtonePath);
        values.put(MediaStore.MediaColumns.TITLE,
                   context.getString(R.string.BRAND_RINGTONE_NAME));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, ringtone.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, "");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // set file to be readable by all (but writable/deletable only by the owner)...
        ringtone.setReadable(true, false);

        // Store ring tone in database now.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtonePath);
        ContentResolver resolver = context.getContentResolver();

        // On Nougat and above, remove any existing entry for this file before adding the new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
          // A failed delete is only logged, so the insert below still goes ahead.
          try
          {
            sLog.info("Try and delete the ringtone if it already exists");
            resolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { ringtonePath });
          }
          catch (Exception e)
          {
            sLog.info("Unable to delete existing ringtone");
          }
        }

        resolver.insert(uri, values);
      }
    }

    // clean up after ourselves if needed
    ensureOnlyOneRingtone(ringtonePath, context);
  }

  /**
   * From Q an app may not name the file of a media store entry (its _data): the entry is made with
   * the folder and name, and the ringtone is copied into the file the media store makes for it.
   */
  private static void installThroughMediaStore(Context context)
  {
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, INTERNAL_RINGTONE_FILENAME);
    values.put(MediaStore.MediaColumns.TITLE, context.getString(R.string.BRAND_RINGTONE_NAME));
    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

    ContentResolver resolver = context.getContentResolver();
    Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    InputStream in = null;
    OutputStream out = null;
    try
    {
      in = context.getAssets().open(INTERNAL_RINGTONE_FILENAME);
      out = resolver.openOutputStream(uri);
      byte[] buffer = new byte[in.available()];
      in.read(buffer);
      out.write(buffer);
    }
    catch (IOException | RuntimeException e)
    {
      sLog.exception("Failed to install ringtone", e);
      if (uri != null)
      {
        resolver.delete(uri, null, null);
      }
    }
    CloseableUtils.safeClose(in);
    CloseableUtils.safeClose(out);
  }

  /**
   * Deletes orphaned ringtone entries (missing file, with our app path or our
   * title) and ensures only one entry exists with the given file path.
   */
  static void ensureOnlyOneRingtone(String ringtonePath, Context context)
  {
    ContentResolver resolver =  context.getContentResolver();
    String[] columns = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
        MediaStore.Audio.AudioColumns.IS_RINGTONE,
        MediaStore.MediaColumns.TITLE};
    // Both cleanup passes look at the audio table that holds the ringtone file's entry.
    Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtonePath);

    // Clean out any ringtone entries whose file no longer exists and which are ours
    // (in our app directory path or with our title).
    Cursor cursor = ManagedCursor.query(resolver, uri,
                                        columns, "is_ringtone=1", null, null);

    try
    {
      // A null or empty result skips this pass.
      if (cursor != null && cursor.moveToFirst())
      {
        do
        {
          int cursorId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
          String cursorPath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
          String cursorTitle = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));

          // An entry counts as ours if its path is under filesDir + "/com.cysadex", or its
          // title is "Accession" or the brand name. Only entries that are ours and whose file is
          // missing get deleted. Any entry whose file exists is kept.
          if (new File(cursorPath).exists() ||
              !(cursorPath.startsWith(context.getFilesDir().getPath()+"/com.cysadex") ||
                "Accession".equals(cursorTitle) ||
                context.getString(R.string.BRAND_RINGTONE_NAME).equals(cursorTitle)))
          {
            sLog.debug("Retained ringtone ", cursorId, " ", cursorPath);
          }
          else
          {
            Uri deleteUri = ContentUris.withAppendedId(uri, cursorId);
            sLog.info("Deleting orphan ", cursorId, " ", cursorPath);
            resolver.delete(deleteUri, null, null);
          }
        } while (cursor.moveToNext());
      }
    }
    finally
    {
      CloseableUtils.safeClose(cursor);
    }

    // The path is passed as a selection argument, so characters in it are not parsed as SQL.
    String selection = MediaStore.MediaColumns.DATA + "=?";
    String[] selectionArgs = { ringtonePath };

    cursor = ManagedCursor.query(resolver, uri, columns, selection, selectionArgs, null);

    try
    {
      // With n rows for this path, the first n-1 are deleted and the last is kept. For example, 3
      // rows give 2 deletes. A single row is kept untouched.
      if (cursor != null && cursor.moveToFirst())
      {
        // Delete every entry with this path except the last one, which is kept
        while (!cursor.isLast())
        {
          int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
          Uri deleteUri = ContentUris.withAppendedId(uri, id);

          sLog.info("Cleaning up ", id, " ",
                    cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
          resolver.delete(deleteUri, null, null);
          // This advance is required, otherwise isLast never becomes true and the loop never ends.
          cursor.moveToNext();
        }
      }
    }
    finally
    {
      CloseableUtils.safeClose(cursor);
    }
  }

  /**
   * Install the ringtone after receiving permissions, if we knew it would be needed.
   */
  public static void checkInstalledAfterPermissions(Context context)
  {
    if (sPendingInstall)
    {
      // Cleared before retrying so that, if permission is still missing, checkInstalled sets it
      // again.
      sPendingInstall = false;
      checkInstalled(context);
    }
  }
}
