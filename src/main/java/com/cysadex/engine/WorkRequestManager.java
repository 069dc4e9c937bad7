package com.cysadex.engine;

import com.cysadex.contacts.ContactCorrelator;

/**
 * Fetches one mailbox's data from the server and updates the database.
 */
public class WorkRequestManager
{
  public ContactCorrelator getContactCorrelator()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
