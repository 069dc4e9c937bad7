package com.cysadex.login.frontend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cysadex.common.Constants;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.qrscanner.ScannerActivity;

/**
 * Pre-login screen that helps the user find their login details: the QR code of the welcome
 * email gives the service provider, number and password.
 */
public class FindLoginDetailsActivity extends StartLoginActivity
{
  private static final int REQUEST_SCAN = 1;

  public FindLoginDetailsActivity()
  {
    super(Type.FIND_LOGIN_DETAILS);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.find_login_details);

    findViewById(R.id.find_login_details_scan).setOnClickListener(
        v -> startActivityForResult(new Intent(this, ScannerActivity.class), REQUEST_SCAN));
    findViewById(R.id.find_login_details_login).setOnClickListener(v -> launchNextActivity());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK)
    {
      onLoginLink(data.getData());
    }
  }

  /**
   * Keeps the link's values for the CDAP result (which reads them back) and fetches the
   * branding of the link's service provider, which replaces any stored one.
   */
  private void onLoginLink(Uri link)
  {
    Constants.remove(this, Constants.PREF_SERVICE_PROVIDER_ID);
    fetchUrlParams(link);
    Constants.putString(this, "com.cysadex.cp.centraloffice.dynamicCdapId", dynamicCdapId);
    Constants.putString(this, "com.cysadex.cp.centraloffice.dynamicSubscriber", dynamicSubscriber);
    Constants.putString(this, "com.cysadex.cp.centraloffice.dynamicPassword", dynamicPassword);
  }
}
