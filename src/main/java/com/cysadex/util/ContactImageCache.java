package com.cysadex.util;

import android.graphics.drawable.Drawable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded cache of contact pictures, keyed by contact (or the ImageView tag that holds it). When
 * full, the least recently used entry is dropped. Expired entries stay available until reloaded.
 *
 * @param <T> the type of contact the pictures belong to
 */
public class ContactImageCache<T>
{
  private final Map<Object, ExpirableDrawable> mCache;

  private Drawable mUnknownPicture;
  private Drawable mGroupContactPicture;
  private Drawable mAccessionContactPicture;

  public ContactImageCache(final int maxSize)
  {
    mCache = new LinkedHashMap<Object, ExpirableDrawable>(16, 0.75f, true)
    {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Object, ExpirableDrawable> eldest)
      {
        return size() > maxSize;
      }
    };
  }

  /**
   * Stores the placeholder pictures used for unknown, group and CommPortal contacts.
   */
  public synchronized void setDefaultPictures(Drawable unknownPicture,
                                              Drawable groupContactPicture,
                                              Drawable accessionContactPicture)
  {
    mUnknownPicture = unknownPicture;
    mGroupContactPicture = groupContactPicture;
    mAccessionContactPicture = accessionContactPicture;
  }

  public synchronized ExpirableDrawable synchronizedGet(Object key)
  {
    return mCache.get(key);
  }

  public synchronized void synchronizedPut(Object key, Drawable picture)
  {
    mCache.put(key, new ExpirableDrawable(picture));
  }

  /**
   * Marks every cached picture expired: it is still returned, but should be reloaded.
   */
  public synchronized void expire()
  {
    for (ExpirableDrawable picture : mCache.values())
    {
      picture.expire();
    }
  }

  public synchronized void clear()
  {
    mCache.clear();
  }
}
