/*
 * Builds three tutorial fragments and swaps them into the page container as the Next button
 * advances mPage. showPage keeps the button label in step. Once the index passes the last page,
 * finishTutorials records that the tutorials were displayed and, only when the intent flags app
 * initialization, opens the main screen for the passed mailbox id before closing.
 */
package com.cysadex.tutorial.frontend;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.global.frontend.PrimaryUIManager;

/**
 * Shows the tutorial pages after the first login, one after the other; after the last page the
 * tutorials count as displayed and, at app initialization, the main screen opens.
 */
public class TutorialActivity extends Activity
{
  private static final Logger sLog = new Logger(TutorialActivity.class);

  private Fragment[] mPages;
  /**
   * Index of the fragment now shown; the Next button reads it to step one page forward.
   */
  private int mPage;

  /**
   * Returns whether the tutorials apply to the given mailbox: they do for any stored mailbox.
   */
  public static boolean displayTutorials(Context context,
                                         AccountManagementInterface accountInterface,
                                         long mailboxId)
  {
    // Ignores the context and returns true whenever mailbox data exists for the id;
    // accountInterface must not be null.
    return accountInterface.getMailboxData(mailboxId) != null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tutorial);

    mPages = new Fragment[] {
        new TutorialWelcomeFragment(),
        TutorialIntroAndImageFragment.newInstance(getString(R.string.tutorial_calls_title),
                                                  getString(R.string.tutorial_calls_intro),
                                                  R.drawable.welcome,
                                                  false),
        TutorialIntroAndImageFragment.newInstance(getString(R.string.tutorial_chat_title),
                                                  getString(R.string.tutorial_chat_intro),
                                                  R.drawable.tour_welcome_alternative,
                                                  true)};
    findViewById(R.id.tutorial_next).setOnClickListener(v -> showPage(mPage + 1));
    showPage(0);
  }

  private void showPage(int page)
  {
    // With three pages, a tap on the last page (index 2) calls showPage(3), which equals
    // mPages.length and finishes instead of indexing past the array.
    if (page == mPages.length)
    {
      finishTutorials();
      return;
    }
    sLog.debug("Tutorial page ", page);
    mPage = page;
    // The button then reads Done on the last index (2) and Next before it.
    getFragmentManager().beginTransaction().replace(R.id.tutorial_page, mPages[page]).commit();
    ((Button) findViewById(R.id.tutorial_next)).setText(
        page == mPages.length - 1 ? R.string.tutorial_done : R.string.tutorial_next);
  }

  private void finishTutorials()
  {
    sLog.info("Tutorials displayed");
    Constants.putBoolean(this, "com.cysadex.cp.centraloffice.TutorialsDisplayed", true);
    if (getIntent().getBooleanExtra("com.cysadex.cp.centraloffice.IsAppInitialization", false))
    {
      // The mailbox id extra is passed through, or -1 when the starting intent had none.
      startActivity(new Intent(this, PrimaryUIManager.getMainUIClass(this))
          .putExtra("com.cysadex.cp.centraloffice.MailboxId",
                    getIntent().getLongExtra("com.cysadex.cp.centraloffice.MailboxId", -1)));
    }
    finish();
  }
}
