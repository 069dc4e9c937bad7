/*
 * Checks that viewing a phone number with no matching contact opens the system's insert-or-edit
 * contact screen with that number filled in. A bare Robolectric activity records the started
 * intent.
 */
package com.cysadex.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsHelperTest
{
  @Test
  public void viewingANumberWithNoContactOffersToAddIt() throws Exception
  {
    Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    // The last argument is null, and the assertions below expect the add-contact path.
    new ContactsHelper().handleViewContactPressed(activity, 1, "5550177", null);

    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSERT_OR_EDIT, started.getAction());
    assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, started.getType());
    assertEquals("5550177", started.getStringExtra(ContactsContract.Intents.Insert.PHONE));
  }
}
