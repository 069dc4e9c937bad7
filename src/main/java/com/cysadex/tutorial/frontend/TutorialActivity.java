package com.cysadex.tutorial.frontend;

import android.app.Activity;
import android.content.Context;

import com.cysadex.engine.AccountManagementInterface;

/**
 * Shows the tutorial pages after the first login.
 */
public class TutorialActivity extends Activity
{
  /**
   * Returns whether the tutorials apply to the given mailbox.
   */
  public static boolean displayTutorials(Context context,
                                         AccountManagementInterface accountInterface,
                                         long mailboxId)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
