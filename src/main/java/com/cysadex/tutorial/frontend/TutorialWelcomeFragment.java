/*
 * Builds the tutorial's welcome page from branding data by choosing one of three combinations of
 * title, intro and image. A VoWiFi-only client gets its own texts and image, and the logo is
 * hidden. Otherwise the intro and image depend on whether the account is allowed VoIP, and the
 * logo keeps the visibility set in the layout.
 */
package com.cysadex.tutorial.frontend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.cp.centraloffice.R;

/**
 * Fragment for the Welcome screen of the tutorial.
 */
public class TutorialWelcomeFragment extends LoggedInFragment {

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View v = inflater.inflate(R.layout.tutorial_welcome, container, false);

    // The product name fills the title placeholder in every branch.
    BrandingUtils branding = BrandingUtils.getInstance(getActivity());
    String productName = branding.getName();

    String title;
    String intro;
    int imageResId;

    if (BrandingUtils.isVoWiFiOnlyClient()) {
      title = getString(R.string.tutorial_welcome_vowifi, productName);
      intro = getString(R.string.tutorial_welcome_vowifi_intro, productName);
      imageResId = R.drawable.tour_welcome_vowifi;

      v.findViewById(R.id.service_provider_logo).setVisibility(View.GONE);
    } else {
      // The provider name is used only outside the VoWiFi-only branch; the alternative intro takes
      // it as its only argument.
      String serviceProviderName = branding.getServiceProviderName();
      title = getString(R.string.tutorial_welcome, productName);

      // Example: with VoIP allowed, the intro gets both the product and provider names and shows
      // the welcome image; without it, the intro leaves out the product name and uses the
      // alternative image.
      if (Utils.isAccountVoipAllowed(getActivity())) {
        intro = getString(R.string.tutorial_welcome_intro, productName, serviceProviderName);
        imageResId = R.drawable.welcome;
      } else {
        intro = getString(R.string.tutorial_welcome_intro_alternative, serviceProviderName);
        imageResId = R.drawable.tour_welcome_alternative;
      }
    }

    TextView titleView = (TextView) v.findViewById(R.id.tutorial_welcome_title);
    titleView.setText(title);
    TextView introView = (TextView) v.findViewById(R.id.tutorial_welcome_intro);
    introView.setText(intro);
    ImageView imageView = (ImageView) v.findViewById(R.id.tutorial_welcome_image);
    imageView.setImageResource(imageResId);

    return v;
  }

}
