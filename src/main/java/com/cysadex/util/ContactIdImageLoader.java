package com.cysadex.util;

import android.content.Context;
import android.os.Handler;

/**
 * Loads the pictures of device contacts given by their contact id (null: unknown contact).
 */
public class ContactIdImageLoader extends AbstractContactImageLoader<Long>
{
  public ContactIdImageLoader(Context context, Handler uiHandler, ImageSize imageSize)
  {
    super(context, uiHandler, imageSize);
  }

  @Override
  protected Long getContactId(Long contactId)
  {
    return contactId;
  }
}
