package com.cysadex.im.frontend;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cysadex.common.CommPortalPhoneNumberUtil;

/**
 * A recipient of an IM or SMS conversation.
 */
public class IMRecipient implements Parcelable
{
  public static IMRecipient fromSms(String name,
                                    String number,
                                    CommPortalPhoneNumberUtil formatter)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isSms()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public boolean isGroupContact()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String getAddress()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String getNumber()
  {
    throw new UnsupportedOperationException("GAP");
  }

  public long getContactId(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public String getNameForDisplay(CommPortalPhoneNumberUtil formatter)
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public int describeContents()
  {
    throw new UnsupportedOperationException("GAP");
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
