/*
 * Loads contact pictures into ImageViews off the UI thread and keeps them in a small shared cache.
 * setContactImage tags each view with its contact and either shows a cached picture or queues the
 * view. The queue lives in ImageLoadHandler on a background looper, which drains it, decodes
 * photos, stores the results in the cache and posts them back through the UI handler. The view's
 * tag links the two threads: a result is applied only if the tag still equals the contact it was
 * loaded for, so recycled views do not show the wrong picture. Subclasses only supply the contact
 * ID.
 */
package com.cysadex.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.cysadex.common.Logger;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.global.App;

import java.io.InputStream;
import java.util.LinkedList;

/**
 * Class used to load contact images on a background thread and store them in the view.
 */
public abstract class AbstractContactImageLoader<T> {
  private static final Logger sLog = new Logger(AbstractContactImageLoader.class);

  protected final ContactUtils mContactUtils;
  private final Drawable mUnknownPicture;
  private final Drawable mGroupContactPicture;
  private final Drawable mAccessionContactPicture;
  /**
   * Built with CACHE_SIZE (20) and keyed by contact. Gets and puts go through synchronizedGet and
   * synchronizedPut because both the UI thread and the loader thread use the cache.
   */
  private final ContactImageCache<T> mImageCache = new ContactImageCache<T>(CACHE_SIZE);
  private final Handler mUiHandler;
  protected final Context mContext;
  private static final int REQUEST_IMAGE_MESSAGE = 0;
  private static final int CACHE_SIZE = 20;
  private final ImageLoadHandler mImageLoadHandler;

  /**
   * Picks the placeholder drawables for each display size. Each constant passes the accession,
   * unknown and group resource IDs in that order, and both sizes use the same picture for
   * accession and unknown contacts.
   */
  public enum ImageSize {
    LARGE(R.drawable.large_contact_image_placeholder,
          R.drawable.large_contact_image_placeholder,
          R.drawable.contact_group),
    SMALL(R.drawable.contacts_accession_small_transparent,
          R.drawable.contacts_accession_small_transparent,
          R.drawable.contact_group);

    private final int mAccessionContactPhotoResId;
    private final int mUnknownContactPhotoResId;
    private final int mGroupContactPhotoResId;

    ImageSize(int accessionContactPhotoResId,
              int unknownContactPhotoResId,
              int groupContactPhotoResId) {
      mAccessionContactPhotoResId = accessionContactPhotoResId;
      mUnknownContactPhotoResId = unknownContactPhotoResId;
      mGroupContactPhotoResId = groupContactPhotoResId;
    }

    public Drawable getAccessionContactPhoto(Context context) {
      return ContextCompat.getDrawable(context, mAccessionContactPhotoResId);
    }

    public Drawable getUnknownContactPhoto(Context context) {
      return ContextCompat.getDrawable(context, mUnknownContactPhotoResId);
    }

    public Drawable getGroupContactPhoto(Context context) {
      return ContextCompat.getDrawable(context, mGroupContactPhotoResId);
    }
  }

  public AbstractContactImageLoader(Context context,
                                    HandlerThread handlerThread,
                                    Handler uiHandler,
                                    ImageSize imageSize) {
    mUiHandler = uiHandler;
    mUnknownPicture = imageSize.getUnknownContactPhoto(context);
    mGroupContactPicture = imageSize.getGroupContactPhoto(context);
    mAccessionContactPicture = imageSize.getAccessionContactPhoto(context);
    mContext = context;
    mContactUtils = ContactUtils.getInstance(mContext);
    mImageCache.setDefaultPictures(mUnknownPicture, mGroupContactPicture, mAccessionContactPicture);
    // The thread must be running before getLooper is called, because getLooper returns null for a
    // thread that is not alive; a shared thread that is already running is reused as it is.
    if (!handlerThread.isAlive()) {
      handlerThread.start();
    }

    mImageLoadHandler = new ImageLoadHandler(handlerThread.getLooper());
  }

  public AbstractContactImageLoader(Context context,
                                    Handler handler,
                                    ImageSize imageSize) {
    // Uses the app's common background thread, so image loads wait behind other work queued on
    // that thread.
    this(context, App.getInstance().getCommonBackgroundHandlerThread(), handler, imageSize);
  }

  /**
   * Release resources when this object is destroyed.
   */
  public void onDestroy() {
    // Every kick (the three codes requestImage sends) and every queued view go.
    mImageLoadHandler.removeCallbacksAndMessages(null);
    // Locks the handler in the same way requestImage and handleMessage do, so the queue is not
    // cleared in the middle of a poll.
    synchronized (mImageLoadHandler) {
      mImageLoadHandler.mImageRequestQueue.clear();
    }
    mImageCache.clear();
  }

  /**
   * Clear the local image cache.
   */
  public void clearCache() {
    mImageCache.clear();
  }

  /**
   * Expire the local image cache.
   */
  public void expireCache() {
    mImageCache.expire();
  }

  abstract protected Long getContactId(T contact);

  /**
   * Populates the specified image view with the contact picture of the supplied contact.
   * When the picture is not found, uses a default photo.
   * The picture is loaded on a background thread.
   */
  public void setContactImage(T contact, ImageView imageView) {
    // A null contact gets the unknown picture at once, with no background load, and the view's tag
    // is cleared, so a load still pending for the view's earlier contact does not replace it.
    if (contact == null) {
      imageView.setTag(null);
      setDrawableSync(mUnknownPicture, imageView);
    } else {
      imageView.setTag(contact);
      ExpirableDrawable cachedPicture = mImageCache.synchronizedGet(contact);
      if (cachedPicture != null) {
        sLog.debug("Image ", contact, " was ", cachedPicture.isExpired() ? "expired" : "already cached");
        setDrawableSync(cachedPicture.getDrawable(), imageView);
      }

      // An expired picture stays visible while a fresh one loads. Only a cache miss hides the
      // view, and setDrawableSync shows it again when the result arrives.
      if (cachedPicture == null || cachedPicture.isExpired()) {
        sLog.debug("requesting image ", contact);
        if (cachedPicture == null) {
          // We don't have either a cached or expired picture, so set to hidden while fetching image
          imageView.setVisibility(View.INVISIBLE);
        }
        mImageLoadHandler.requestImage(imageView);
      }
    }
  }

  /**
   * Populates the specified image view with the icon
   * that represents a contact with multiple associated contacts
   *
   * @param imageView View
   */
  public void setGroupContactImage(ImageView imageView) {
    setDrawableSync(mGroupContactPicture, imageView);
  }

  private void setDrawableSync(Drawable d, ImageView imageView) {
    imageView.setImageDrawable(d);
    imageView.setVisibility(View.VISIBLE);
    sLog.debug("Setting image ", imageView.getTag(), " into ", imageView.hashCode());
  }

  private class ImageLoadHandler extends Handler {
    private final LinkedList<ImageView> mImageRequestQueue = new LinkedList<ImageView>();

    public ImageLoadHandler(Looper looper) {
      super(looper);
    }

    /**
     * Runs on the caller's thread, and the lock guards the queue it shares with the looper thread.
     * A view that is already queued is not added again. Because its tag is read only when the view
     * is processed, it still loads the latest contact.
     */
    public void requestImage(ImageView imageView) {
      synchronized (this) {
        if (!mImageRequestQueue.contains(imageView)) {
          mImageRequestQueue.add(imageView);
          sLog.debug("Send a kick message");
          // Sends three empty messages with codes 0, 1 and 2. The first one handled drains the
          // whole queue, so the later ones usually find it empty and return at once.
          for (int i = 0; i < 3; ++i) {
            int message = REQUEST_IMAGE_MESSAGE + i;
            if (!sendEmptyMessage(message)) {
              sLog.error("Failed to kick image loader thread");
            }
          }
        } else {
          sLog.debug("Discard request since imageView#",
                             Integer.toHexString(imageView.hashCode()),
                             " already queued");
        }
      }
    }

    @Override
    public void handleMessage(Message m) {
      sLog.debug("OK, we've been kicked");
      // Polls under the lock but loads outside it, so requestImage is not blocked while a photo
      // decodes.
      while (true) {
        ImageView imageView;
        synchronized (this) {
          sLog.debug("Queue contains ", mImageRequestQueue.size(), " items");
          imageView = mImageRequestQueue.poll();
        }
        if (imageView == null) {
          sLog.verbose("Nothing left to do, so breaking out of loop");
          break;
        }
        processImageView(imageView);
      }
    }

    @Override
    public void dispatchMessage(Message msg) {
      sLog.debug("Dispatch message ", msg);
      super.dispatchMessage(msg);
    }

    private void processImageView(final ImageView imageView) {
      if (imageView == null) {
        return;
      }
      final Object contact = imageView.getTag();
      // The cache is checked again because a load for the same contact may have filled it since
      // this view was queued.
      ExpirableDrawable cachedPicture = mImageCache.synchronizedGet(contact);
      Drawable picture = null;
      if (cachedPicture != null && !cachedPicture.isExpired()) {
        picture = cachedPicture.getDrawable();
      } else {
        Long contactId = getContactId((T) contact);
        InputStream in = mContactUtils.openPhotoInputStream(contactId);
        // When there is no photo stream, a contact whose ID passes isCommPortalContact gets the
        // accession placeholder; a null ID or any other contact gets the unknown one.
        if (in == null) {
          if ((contactId != null) && mContactUtils.isCommPortalContact(contactId)) {
            picture = mAccessionContactPicture;
          } else {
            picture = mUnknownPicture;
          }
        } else {
          try {
            // A decode that runs out of memory or returns null falls back to the unknown picture,
            // and that fallback is cached just like a real photo.
            picture = Drawable.createFromStream(in, "dummy.png");
          } catch (OutOfMemoryError e) {
            sLog.exception("Could not decode picture for " + contact, e);
          }
          CloseableUtils.safeClose(in);
          if (picture == null) {
            picture = mUnknownPicture;
          }
        }
        mImageCache.synchronizedPut(contact, picture);
      }

      // With no UI handler the picture is only cached; the view is filled later, when
      // setContactImage finds it in the cache.
      if (mUiHandler != null) {
        final Drawable imageResult = picture;
        mUiHandler.post(new Runnable() {
          @Override
          public void run() {
            Object tag = imageView.getTag();
            // The tag may have changed or been cleared during the load, for example when a list
            // row is reused for another contact. In that case this result is dropped and the newer
            // request sets the image.
            if (tag != null && tag.equals(contact)) {
              setDrawableSync(imageResult, imageView);
            } else {
              sLog.debug("Not changing image since tag now ", tag, " not ", contact);
            }
          }
        });
      }
    }
  }

}
