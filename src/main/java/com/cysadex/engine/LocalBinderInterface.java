package com.cysadex.engine;

import android.os.IBinder;

import com.cysadex.contacts.ContactsInterface;
import com.cysadex.meeting.AccessionMeetingInterface;

/**
 * What AccessionService's binder gives to the screens bound to it: the account, contacts and
 * meeting interfaces.
 */
public interface LocalBinderInterface extends IBinder
{
  AccountManagementInterface getAccountInterface();

  ContactsInterface getContactsInterface();

  AccessionMeetingInterface getMeetingInterface();
}
