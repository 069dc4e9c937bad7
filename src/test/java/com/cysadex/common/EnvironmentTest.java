/*
 * Checks that Environment.fileProviderUri maps a file under the files folder to a content URI with
 * the app's FileProvider authority, keeping the file name as the last path segment.
 */
package com.cysadex.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest
{
  @Test
  public void fileProviderUriIsAContentUriUnderTheDeclaredAuthority()
  {
    Context context = RuntimeEnvironment.getApplication();
    // The file is never created; the URI is built from the path alone.
    Uri uri = Environment.fileProviderUri(context, new File(context.getFilesDir(), "logs/app.log"));

    assertEquals("content", uri.getScheme());
    assertEquals("com.cysadex.cp.centraloffice.fp", uri.getAuthority());
    assertEquals("app.log", uri.getLastPathSegment());
  }
}
