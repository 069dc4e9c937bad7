package com.cysadex.im.frontend;

import android.app.Fragment;

import java.util.ArrayList;

/**
 * The recipients part of the new IM/SMS message screen.
 */
public class IMNewMsgFragment extends Fragment
{
  public void setRecipientTextChangeListener(RecipientTextChangeListener listener)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void clearAddresses()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void useThisImAddress(String imAddress)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void useTheseRecipients(ArrayList<IMRecipient> recipients)
  {
    throw new UnsupportedOperationException("GAP");
  }

  /**
   * @return false if a longer confirmation is required, true otherwise.
   */
  public boolean tidyContactsWhenSendPressed()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
