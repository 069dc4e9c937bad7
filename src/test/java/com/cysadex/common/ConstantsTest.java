/*
 * Tests the Constants helpers on the app's shared preferences: typed put and get round trips,
 * removal, defaults for missing keys, and putting null to remove a key. It also tests
 * dumpSharedPreferences, which is expected to list each preferences file and its keys while
 * replacing password and secret values with "<hidden>".
 */
package com.cysadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest
{
  private final Context mContext = RuntimeEnvironment.getApplication();

  @Test
  public void typedValuesRoundTripAndCanBeRemoved()
  {
    Constants.putString(mContext, "s", "text");
    // 1L << 40 is 1099511627776, beyond the int range, so a store that truncated to int would fail
    // the check below.
    Constants.putLong(mContext, "l", 1L << 40);
    Constants.putInt(mContext, "i", 7);
    Constants.putBoolean(mContext, "b", true);

    assertEquals("text", Constants.getString(mContext, "s"));
    assertEquals(1L << 40, Constants.getLong(mContext, "l", 0));
    assertEquals(7, Constants.getInt(mContext, "i", 0));
    assertTrue(Constants.getBoolean(mContext, "b", false));
    assertTrue(Constants.contains(mContext, "i"));

    Constants.remove(mContext, "s");
    assertFalse(Constants.contains(mContext, "s"));
    assertNull(Constants.getString(mContext, "s"));
    assertEquals("fallback", Constants.getString(mContext, "s", "fallback"));
    // A key that was never written returns the supplied default, 3.
    assertEquals(3, Constants.getInt(mContext, "missing", 3));

    // Putting null under a key that held an int removes the key entirely.
    Constants.putString(mContext, "i", null);
    assertFalse(Constants.contains(mContext, "i"));
  }

  @Test
  public void dumpListsEveryKeyButHidesSecretValues()
  {
    Constants.putString(mContext, Constants.PREF_IM_PASSWORD, "imSecret1");
    Constants.putString(mContext, Constants.PREF_DYNAMIC_PASSWORD, "dynSecret2");
    Constants.putString(mContext, Constants.PREF_AMEET_OPTIONS_SECRET, "meetSecret3");
    Constants.putString(mContext, "visible.key", "plainValue");
    // A second preferences file, "other", is written directly. commit() is synchronous, so it is
    // on disk before the dump.
    mContext.getSharedPreferences("other", Context.MODE_PRIVATE).edit().putInt("count", 5).commit();
    // The app's own preferences are committed as well, so both files have been written when the
    // dump is taken.
    Constants.getPrefs(mContext).edit().commit();

    String dump = Constants.dumpSharedPreferences(mContext);

    // Each file name is expected in the dump, followed by a line break, ahead of its entries.
    assertTrue(dump, dump.contains(Constants.PREFERENCES_NAME + "\n"));
    assertTrue(dump, dump.contains("plainValue"));
    assertTrue(dump, dump.contains("other\n"));
    assertTrue(dump, dump.contains("count"));
    // Secret keys are still listed by name; only their values are replaced.
    assertTrue(dump, dump.contains(Constants.PREF_IM_PASSWORD));
    assertTrue(dump, dump.contains("<hidden>"));
    assertFalse(dump, dump.contains("imSecret1"));
    assertFalse(dump, dump.contains("dynSecret2"));
    assertFalse(dump, dump.contains("meetSecret3"));
  }
}
