/*
 * Reacts to a LOGOUT broadcast by opening the chat tab for the mailbox stored in shared
 * preferences and then finishing the activity it was built with.
 */
package com.cysadex.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysadex.common.Logger;
import com.cysadex.common.Utils;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;

/**
 * Responds to logout broadcasts by showing the chat tab and finishing the activity
 */
public class IMLogoutReceiver extends BroadcastReceiver {

  private static final Logger sLog = new Logger(IMLogoutReceiver.class);
  private final Activity mActivity;
  
  public IMLogoutReceiver(Activity activityCaller) {
    super();
    mActivity = activityCaller;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Other broadcast actions are ignored.
    if ("com.cysadex.cp.centraloffice.im.action.LOGOUT".equals(intent.getAction())) {
      sLog.info("Logout broadcast received");
      long currentUserMailboxId = Utils.getMailboxIdInSharedPrefs(context);
      // Passes the stored mailbox id and 0 as the last argument.
      PrimaryUIManager.showTab(mActivity,
                               TabEnum.CHAT, 
                               currentUserMailboxId, 
                               0);
      // Finishes only after the chat tab has been requested.
      mActivity.finish();
    }
  }

}
