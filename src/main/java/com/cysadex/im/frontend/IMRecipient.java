package com.cysadex.im.frontend;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMSystem;
import com.cysadex.util.CloseableUtils;

/**
 * A recipient of an IM or SMS conversation: an IM address or an SMS number, with its name when
 * known.
 */
public class IMRecipient implements Parcelable
{
  private static final int TYPE_IM = 0;
  private static final int TYPE_SMS = 1;

  public static final Parcelable.Creator<IMRecipient> CREATOR =
    new Parcelable.Creator<IMRecipient>()
    {
      @Override
      public IMRecipient createFromParcel(Parcel in)
      {
        return new IMRecipient(in.readString(), in.readString(), in.readInt());
      }

      @Override
      public IMRecipient[] newArray(int size)
      {
        return new IMRecipient[size];
      }
    };

  private final String mName;
  private final String mAddress;
  private final int mType;

  private IMRecipient(String name, String address, int type)
  {
    mName = name;
    mAddress = address;
    mType = type;
  }

  /**
   * The number is kept as given; the formatter only shows it (getNameForDisplay).
   */
  public static IMRecipient fromSms(String name,
                                    String number,
                                    CommPortalPhoneNumberUtil formatter)
  {
    return new IMRecipient(name, number, TYPE_SMS);
  }

  /**
   * @return the recipient of a typed or given address: an IM address (with '@') or else an SMS
   * number.
   */
  static IMRecipient fromAddress(String address)
  {
    return new IMRecipient(null, address, address.contains("@") ? TYPE_IM : TYPE_SMS);
  }

  public boolean isSms()
  {
    return mType == TYPE_SMS;
  }

  /**
   * @return false: no recipient made here (typed, handed in or from SMS) is a group contact.
   */
  public boolean isGroupContact()
  {
    return false;
  }

  public String getAddress()
  {
    return mAddress;
  }

  /**
   * @return the SMS number, or null for an IM address.
   */
  public String getNumber()
  {
    return isSms() ? mAddress : null;
  }

  /**
   * @return the JID the IM system sends to for this recipient.
   */
  String getJid(IMSystem imSystem)
  {
    return isSms() ? imSystem.smsNumberToJid(mAddress) : imSystem.imAddressToJid(mAddress);
  }

  /**
   * @return the device contact of this recipient (the number's, or the roster entry's), or 0.
   */
  public long getContactId(Context context)
  {
    Cursor cursor = isSms() ?
      context.getContentResolver().query(
        Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mAddress)),
        new String[] { ContactsContract.PhoneLookup._ID }, null, null, null) :
      context.getContentResolver().query(IMProvider.ROSTER_CONTENT_URI,
                                         new String[] { "contact_id" }, "jid = ?",
                                         new String[] { IMSystem.bareJid(mAddress) }, null);
    try
    {
      return (cursor != null && cursor.moveToFirst()) ? cursor.getLong(0) : 0;
    }
    finally
    {
      CloseableUtils.safeClose(cursor);
    }
  }

  public String getNameForDisplay(CommPortalPhoneNumberUtil formatter)
  {
    if (mName != null)
    {
      return mName;
    }
    return isSms() ? formatter.formatNumberToDisplay(mAddress) : mAddress;
  }

  @Override
  public String toString()
  {
    return mAddress;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(mName);
    dest.writeString(mAddress);
    dest.writeInt(mType);
  }
}
