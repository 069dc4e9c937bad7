package com.cysadex.engine;

import android.os.Binder;

import com.cysadex.contacts.ContactsInterface;
import com.cysadex.meeting.AccessionMeetingInterface;

/**
 * AccessionService's local binder, handing out the engine's account, contacts and meeting
 * interfaces.
 */
public class LocalBinder extends Binder implements LocalBinderInterface
{
  public LocalBinder(EngineContext context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public AccountManagementInterface getAccountInterface()
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public ContactsInterface getContactsInterface()
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public AccessionMeetingInterface getMeetingInterface()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
