/*
 * Fills the About layout with the branding's product name, the app's own version name read from
 * the package manager, and the branding's service provider name, each formatted into its string
 * resource.
 */
package com.cysadex.settings.frontend;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Logger;
import com.cysadex.common.frontend.EnhancedActivity;
import com.cysadex.cp.centraloffice.R;

/**
 * The About screen: the product name, the app version and the service provider.
 */
public class AboutActivity extends EnhancedActivity
{
  private static final Logger sLog = new Logger(AboutActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about);

    BrandingUtils branding = BrandingUtils.getInstance(this);
    // Stays empty when the package lookup fails, so the version line still shows its label with a
    // blank version instead of the screen failing.
    String version = "";
    try
    {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      sLog.exception("Own package not found", e);
    }

    ((TextView) findViewById(R.id.about_name)).setText(branding.getName());
    ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
    ((TextView) findViewById(R.id.about_provider)).setText(
        getString(R.string.about_provider, branding.getServiceProviderName()));
  }
}
