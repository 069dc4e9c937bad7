package com.cysadex.call.frontend;

import android.content.Context;

import com.cysadex.call.CallManager;
import com.cysadex.call.NativeTelephonyUtils;
import com.cysadex.common.Logger;
import com.cysadex.common.Utils;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.global.App;

/**
 * Decides which in-call buttons of InAudioCallActivity are offered for the current call, from the
 * mailbox's class of service and the SIP settings.
 */
class ButtonsHelper
{
  private static final Logger sLog = new Logger(ButtonsHelper.class);

  private final Context mContext;
  private final long mMailboxId;

  ButtonsHelper(Context context)
  {
    mContext = context;
    mMailboxId = Utils.getMailboxIdInSharedPrefs(context);
  }

  /**
   * Switch moves the call to the phone's own mobile line.
   */
  public boolean isSwitchAllowed()
  {
    try
    {
      return NativeTelephonyUtils.supportsTelephony(mContext) &&
             account().isPushToCellAllowed(mMailboxId);
    }
    catch (Exception e)
    {
      sLog.exception("Failed to check push to cell: ", e);
      return false;
    }
  }

  public boolean isVideoAllowed()
  {
    CallManager callManager = CallManager.getInstance();
    return callManager != null && callManager.isVideoAllowed();
  }

  /**
   * Adding a second call needs hold, three-way calling or transfer, as CallManager.makeCall
   * allows.
   */
  boolean isAddCallAllowed()
  {
    return isHoldAllowed() || isMergeAllowed() || isTransferAllowed();
  }

  boolean isHoldAllowed()
  {
    try
    {
      return account().isCallHoldAllowed(mMailboxId);
    }
    catch (Exception e)
    {
      sLog.exception("Failed to check hold: ", e);
      return false;
    }
  }

  boolean isMergeAllowed()
  {
    try
    {
      return account().isThreeWayCallingAllowed(mMailboxId);
    }
    catch (Exception e)
    {
      sLog.exception("Failed to check three way calling: ", e);
      return false;
    }
  }

  boolean isTransferAllowed()
  {
    try
    {
      return account().isAttendedCallTransferAllowed(mMailboxId);
    }
    catch (Exception e)
    {
      sLog.exception("Failed to check transfer: ", e);
      return false;
    }
  }

  private AccountManagementInterface account()
  {
    return App.getInstance().getAccountInterface();
  }
}
