package com.cysadex.call;

import android.content.Context;

import com.cysadex.cp.centraloffice.R;

/**
 * Holder of the SIP registration states reported in the softphone status notification.
 */
public interface RegistrationStateListener
{
  /**
   * SIP registration state, with the notification shown for it.
   */
  enum RegistrationState
  {
    ACTIVE(false, R.string.softphone_active_title, R.string.softphone_active_text,
           R.drawable.notify_icon_in_call_network_ok),
    INACTIVE(true, R.string.softphone_inactive_title, R.string.softphone_inactive_text,
             R.drawable.notify_icon_error);

    private final boolean mNeedsNotify;
    private final int mTitleResId;
    private final int mBodyResId;
    private final int mIcon;

    RegistrationState(boolean needsNotify, int titleResId, int bodyResId, int icon)
    {
      mNeedsNotify = needsNotify;
      mTitleResId = titleResId;
      mBodyResId = bodyResId;
      mIcon = icon;
    }

    /**
     * @return whether this state is shown in the notification bar
     */
    public boolean needsNotify()
    {
      return mNeedsNotify;
    }

    public String getNotificationBody(Context context)
    {
      return context.getString(mBodyResId);
    }

    public String getNotificationTitle(Context context)
    {
      return context.getString(mTitleResId, context.getString(R.string.BRAND_NAME));
    }

    /**
     * The ticker repeats the title.
     */
    public String getNotificationTicker(Context context)
    {
      return getNotificationTitle(context);
    }

    public int getIcon()
    {
      return mIcon;
    }
  }
}
