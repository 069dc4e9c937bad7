package com.cysadex.vm.frontend;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Lets the user choose which application sends a forward or reply (e.g. an SMS) to the given
 * recipients.
 */
public class ForwardReplyHelper
{
  /**
   * @param recipients display form of each recipient's number mapped to the raw number
   */
  public ForwardReplyHelper(Context context,
                            String title,
                            Object arg3,
                            Object arg4,
                            Object arg5,
                            Intent intent,
                            List<ResolveInfo> applications,
                            HashMap<String, String> recipients,
                            Object arg9,
                            String analyticsEvent)
  {
    throw new UnsupportedOperationException("GAP");
  }

  public void chooseApplication()
  {
    throw new UnsupportedOperationException("GAP");
  }
}
