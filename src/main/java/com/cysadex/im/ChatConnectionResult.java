package com.cysadex.im;

import com.cysadex.cp.centraloffice.R;

/**
 * The outcome of an IM operation. The ordinal is sent as a ResultReceiver code, so the order of
 * the constants is part of that interface.
 */
public enum ChatConnectionResult
{
  SUCCESS(0),
  ERROR_BAD_CREDENTIALS(R.string.im_error_bad_credentials),
  ERROR_NO_SERVICE(R.string.im_error_no_service);

  private final int mLoggedInErrorResId;

  ChatConnectionResult(int loggedInErrorResId)
  {
    mLoggedInErrorResId = loggedInErrorResId;
  }

  public boolean isSuccess()
  {
    return this == SUCCESS;
  }

  /**
   * @return the string resource to show a logged-in user for this failure, or 0 for SUCCESS.
   */
  public int getLoggedInErrorResId()
  {
    return mLoggedInErrorResId;
  }
}
