package com.cysadex.login.frontend;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.cysadex.common.CDAPUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.Utils;
import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.global.frontend.TabEnum;

import java.io.IOException;

/**
 * Shows the app terms or the carrier terms (EULA) for the user to accept. Accepting stores it
 * and goes on to the next step; declining closes the screen.
 */
public class TermsActivity extends StartLoginActivity
{
  private static final Logger sLog = new Logger(TermsActivity.class);

  public TermsActivity()
  {
    super(Type.POST_CDAP);
  }

  /**
   * Returns whether the current app terms still need to be accepted.
   */
  public static boolean isAppTermsActivityRequired(Context context)
  {
    return !Constants.getBoolean(context, Constants.PREF_AGREED_EULA, false);
  }

  /**
   * Returns whether the current carrier terms still need to be accepted: the service provider
   * has sent an EULA file that the user has not accepted.
   */
  public static boolean isCarrierTermsActivityRequired(Context context)
  {
    return new CDAPUtils(context).isCdapEulaRequired() &&
           !Constants.getBoolean(context, Constants.PREF_AGREED_CARRIER_EULA, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.terms);

    final boolean carrier = getIntent().getBooleanExtra("ShowCarrierEula", false);
    mTabToOpen = (TabEnum) getIntent().getSerializableExtra("com.cysadex.cp.centraloffice.TabId");

    CharSequence text = getString(R.string.terms_app_text);
    if (carrier)
    {
      try
      {
        String path = new CDAPUtils(this).getCdapEulaFilepath().substring("file://".length());
        text = HtmlCompat.fromHtml(Utils.readFileToString(path), 0);
      }
      catch (IOException e)
      {
        sLog.exception("Could not read the carrier EULA", e);
      }
    }
    ((TextView) findViewById(R.id.terms_text)).setText(text);

    findViewById(R.id.terms_accept).setOnClickListener(v -> {
      sLog.user(carrier ? "Carrier" : "App", " terms accepted");
      Constants.putBoolean(this,
                           carrier ? Constants.PREF_AGREED_CARRIER_EULA : Constants.PREF_AGREED_EULA,
                           true);
      launchNextActivity();
    });
    findViewById(R.id.terms_decline).setOnClickListener(v -> {
      sLog.user(carrier ? "Carrier" : "App", " terms declined");
      finish();
    });
  }
}
