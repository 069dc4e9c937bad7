package com.cysadex.groupcontacts.frontend;

import android.app.Activity;

/**
 * Opens the screens of group contacts from an activity.
 */
public class GroupContactHelper
{
  public GroupContactHelper(Activity activity)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void startViewGroupContactActivity(long contactId, boolean fromIM)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
