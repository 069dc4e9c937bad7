package com.cysadex.call.frontend;

import android.app.Activity;
import android.os.Bundle;

/**
 * Starts an outgoing call through AccessionService and shows why it failed, if it did.
 */
public class MakeCallActivity extends Activity
{
  /**
   * Result bundle CallManager sends back to this activity when a call cannot be made.
   */
  public static Bundle createMakeCallResultBundle(String reason)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
