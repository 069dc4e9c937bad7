/*
 * Hands the screens bound to the service the engine's three interfaces. Account management comes
 * from the EngineContext given at construction, and contacts from a ContactsInterface that wraps a
 * ContactsHelper made with the binder. Meetings come from the AccessionMeetingSdk singleton.
 */
package com.cysadex.engine;

import android.os.Binder;

import com.cysadex.contacts.ContactsHelper;
import com.cysadex.contacts.ContactsInterface;
import com.cysadex.meeting.AccessionMeetingInterface;
import com.cysadex.meeting.AccessionMeetingSdk;

/**
 * AccessionService's local binder, handing out the engine's account, contacts and meeting
 * interfaces.
 */
public class LocalBinder extends Binder implements LocalBinderInterface
{
  private final EngineContext mContext;
  private final ContactsHelper mContactsHelper = new ContactsHelper();

  /**
   * getContactsInterface returns this same object on every call, so all callers share one
   * ContactsHelper for the binder's lifetime.
   */
  private final ContactsInterface mContactsInterface = new ContactsInterface()
  {
    @Override
    public ContactsHelper getHelper()
    {
      return mContactsHelper;
    }
  };

  public LocalBinder(EngineContext context)
  {
    mContext = context;
  }

  @Override
  public AccountManagementInterface getAccountInterface()
  {
    return mContext.getAccountInterface();
  }

  @Override
  public ContactsInterface getContactsInterface()
  {
    return mContactsInterface;
  }

  @Override
  public AccessionMeetingInterface getMeetingInterface()
  {
    return AccessionMeetingSdk.getInstance();
  }
}
