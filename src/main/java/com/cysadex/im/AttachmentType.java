package com.cysadex.im;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * The kind of an IM/MMS attachment, from its MIME type.
 */
public enum AttachmentType
{
  IMAGE,
  VIDEO,
  AUDIO,
  NONE,
  UNKNOWN;

  /**
   * Works out the MIME type of the content at the URI: what the content resolver reports, else
   * what the file extension maps to, else the type the caller was given (may be null).
   */
  public static String mimeTypeFromUri(Context context, Uri uri, String givenType)
  {
    String mimeType = context.getContentResolver().getType(uri);
    if (mimeType == null)
    {
      String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
      if (extension != null && !extension.isEmpty())
      {
        mimeType = MimeTypeMap.getSingleton()
          .getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
      }
    }
    if (mimeType == null)
    {
      mimeType = givenType;
    }
    return mimeType;
  }

  /**
   * @return NONE for a null MIME type, IMAGE/VIDEO/AUDIO by its top-level type, else UNKNOWN.
   */
  public static AttachmentType fromMimeType(String mimeType)
  {
    AttachmentType type;
    if (mimeType == null)
    {
      type = NONE;
    }
    else
    {
      String lower = mimeType.toLowerCase(Locale.ROOT);
      if (lower.startsWith("image/"))
      {
        type = IMAGE;
      }
      else if (lower.startsWith("video/"))
      {
        type = VIDEO;
      }
      else if (lower.startsWith("audio/"))
      {
        type = AUDIO;
      }
      else
      {
        type = UNKNOWN;
      }
    }
    return type;
  }
}
