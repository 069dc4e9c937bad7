package com.cysadex.contacts;

import android.app.Activity;

import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.vm.exceptions.AccountException;

/**
 * Views and adds contacts through the phone's contacts app.
 */
public class ContactsHelper
{
  public void handleViewContactPressed(Activity activity,
                                       long mailboxId,
                                       String number,
                                       AccountManagementInterface accountInterface)
    throws AccountException
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void handleAddToContactPressed(Activity activity,
                                        long mailboxId,
                                        String address,
                                        int requestCode,
                                        String name,
                                        AccountManagementInterface accountInterface)
    throws AccountException
  {
    throw new UnsupportedOperationException("GAP");
  }
}
