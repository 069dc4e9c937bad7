package com.cysadex.login;

/**
 * Process-wide record of the login flow: remembers the simple class name of the login screen
 * shown last.
 */
public class LoginFlow
{
  private static LoginFlow sInstance;

  private String mLoginActivityShown;

  /**
   * Returns the one instance of this process.
   */
  public static synchronized LoginFlow getInstance()
  {
    if (sInstance == null)
    {
      sInstance = new LoginFlow();
    }
    return sInstance;
  }

  /**
   * Returns the simple class name last set, or null if none was set.
   */
  public synchronized String getLoginActivityShown()
  {
    return mLoginActivityShown;
  }

  /**
   * Records the simple class name of the login screen being shown.
   */
  public synchronized void setLoginActivityShown(String loginActivityShown)
  {
    mLoginActivityShown = loginActivityShown;
  }
}
