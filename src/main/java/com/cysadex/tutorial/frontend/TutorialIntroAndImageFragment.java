/*
 * Shows one tutorial page with a title, an intro, an image and an optional logo. newInstance packs
 * the four values into the argument Bundle, onCreate copies them into fields, and onCreateView
 * binds those fields to the inflated views. Content appears only when the fragment is built
 * through the factory, since a plain constructor leaves the arguments empty.
 */
package com.cysadex.tutorial.frontend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysadex.common.Logger;
import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.cp.centraloffice.R;

public class TutorialIntroAndImageFragment extends LoggedInFragment {

  private static final Logger sLog = new Logger(TutorialIntroAndImageFragment.class);

  /**
   * Bundle keys shared by newInstance and onCreate; changing a key on only one side loses that
   * value.
   */
  private static final String TITLE_KEY = "title";
  private static final String INTRO_KEY = "intro";
  private static final String IMAGE_RES_ID_KEY = "image_res_id";
  private static final String IMAGE_LOGO_KEY = "logo";

  private String mTitle;
  private String mIntro;
  private int mImageResId;
  private boolean mShowLogo;

  /**
   * Create a new instance of TutorialIntroAndImageFragment, providing the title and intro text,
   * the resource ID for the image and whether or not to show the service provider logo.
   */
  public static TutorialIntroAndImageFragment newInstance(String title,
                                                          String intro,
                                                          int imageResId,
                                                          boolean showLogo) {
    sLog.debug("New instance of TutorialIntroAndImageFragment");
    TutorialIntroAndImageFragment f = new TutorialIntroAndImageFragment();

    Bundle args = new Bundle();
    args.putString(TITLE_KEY, title);
    args.putString(INTRO_KEY, intro);
    args.putInt(IMAGE_RES_ID_KEY, imageResId);
    args.putBoolean(IMAGE_LOGO_KEY, showLogo);
    // Passing the values as arguments rather than setting fields lets them be read again when the
    // system recreates the fragment.
    f.setArguments(args);

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();

    // With no arguments the fields keep their defaults: null text, image ID 0 and the logo hidden.
    if (args != null) {
      sLog.debug("Got args containing text and image");
      mTitle = args.getString(TITLE_KEY);
      mIntro = args.getString(INTRO_KEY);
      mImageResId = args.getInt(IMAGE_RES_ID_KEY);
      mShowLogo = args.getBoolean(IMAGE_LOGO_KEY);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Inflated without attaching, because the fragment manager adds the returned view. The title
    // below is parsed as HTML with flags 0, so its markup renders, while the intro is set as plain
    // text.
    View v = inflater.inflate(R.layout.tutorial_text_and_image, container, false);

    ((TextView) v.findViewById(R.id.tutorial_title)).setText(HtmlCompat.fromHtml(mTitle, 0));
    ((TextView) v.findViewById(R.id.tutorial_intro)).setText(mIntro);
    ((ImageView) v.findViewById(R.id.tutorial_image)).setImageResource(mImageResId);

    // GONE rather than INVISIBLE, so a hidden logo takes no space in the layout.
    int visibility = (mShowLogo) ? View.VISIBLE : View.GONE;
    v.findViewById(R.id.service_provider_logo).setVisibility(visibility);

    return v;
  }

}
