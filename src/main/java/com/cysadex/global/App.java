package com.cysadex.global;

import android.app.Application;
import android.os.HandlerThread;

import com.cysadex.engine.AccountManagementInterface;

/**
 * The application object: gives process-wide access to the app instance, the account interface
 * and a background thread shared by components that need one.
 */
public class App extends Application
{
  private static App sInstance;

  private final HandlerThread mCommonBackgroundHandlerThread =
      new HandlerThread("CommonBackground");

  private AccountManagementInterface mAccountInterface;

  @Override
  public void onCreate()
  {
    super.onCreate();
    sInstance = this;
  }

  /**
   * Returns the application instance, set when the application is created.
   */
  public static App getInstance()
  {
    return sInstance;
  }

  /**
   * Returns the account management interface of the engine, or null before AccessionService has
   * started.
   */
  public AccountManagementInterface getAccountInterface()
  {
    return mAccountInterface;
  }

  /**
   * Set by the engine (EngineContext) when it starts.
   */
  public void setAccountInterface(AccountManagementInterface accountInterface)
  {
    mAccountInterface = accountInterface;
  }

  /**
   * Returns the one background HandlerThread shared by the app. It may not yet be started: the
   * caller starts it if it is not alive.
   */
  public HandlerThread getCommonBackgroundHandlerThread()
  {
    return mCommonBackgroundHandlerThread;
  }
}
