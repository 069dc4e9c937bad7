package com.cysadex.groupcontacts.frontend;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;

/**
 * Opens the screens of group contacts from an activity.
 */
public class GroupContactHelper
{
  private final Activity mActivity;

  public GroupContactHelper(Activity activity)
  {
    mActivity = activity;
  }

  /**
   * Shows the group contact in the phone's contacts app.
   *
   * @param fromIM whether the IM screens asked; the contacts app shows the same either way
   */
  public void startViewGroupContactActivity(long contactId, boolean fromIM)
  {
    mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
      ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
  }
}
