package com.cysadex.cdap.frontend;

import android.content.Context;
import android.content.Intent;

import com.cysadex.login.frontend.StartLoginActivity;

/**
 * Pre-login screen that shows the CDAP service provider list and stores the chosen provider id.
 */
public class ServiceProviderSelectionActivity extends StartLoginActivity
{
  public ServiceProviderSelectionActivity()
  {
    super(Type.CHOOSE_PROVIDER);
  }

  public static Intent createIntent(Context context)
  {
    throw new UnsupportedOperationException("GAP");
  }
}
