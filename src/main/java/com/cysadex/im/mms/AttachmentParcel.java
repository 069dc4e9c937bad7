/*
 * Carries an attachment's URI, MIME type and file name between screens in a Parcel; the fields do
 * not change once built.
 */
package com.cysadex.im.mms;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An MMS attachment passed between screens: its URI, MIME type and file name.
 */
public class AttachmentParcel implements Parcelable
{
  public static final Parcelable.Creator<AttachmentParcel> CREATOR =
    new Parcelable.Creator<AttachmentParcel>()
    {
      @Override
      public AttachmentParcel createFromParcel(Parcel in)
      {
        // Reads in the order writeToParcel writes: URI, MIME type, file name. Changing one order
        // without the other swaps fields.
        return new AttachmentParcel(in.readString(), in.readString(), in.readString());
      }

      @Override
      public AttachmentParcel[] newArray(int size)
      {
        return new AttachmentParcel[size];
      }
    };

  private final String mUri;
  private final String mMimeType;
  private final String mFileName;

  /**
   * Takes the values as given, nulls included; Parcel writes and reads a null string as null.
   */
  public AttachmentParcel(String uri, String mimeType, String fileName)
  {
    mUri = uri;
    mMimeType = mimeType;
    mFileName = fileName;
  }

  public String getUri()
  {
    return mUri;
  }

  public String getFileName()
  {
    return mFileName;
  }

  @Override
  public int describeContents()
  {
    // No file descriptors are written, so no content flags are set.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(mUri);
    dest.writeString(mMimeType);
    dest.writeString(mFileName);
  }
}
