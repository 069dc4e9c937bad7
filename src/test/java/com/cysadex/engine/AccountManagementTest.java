package com.cysadex.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;

import com.cysadex.EngineTestSupport;
import com.cysadex.common.Constants;
import com.cysadex.global.App;
import com.cysadex.vm.exceptions.AccountException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The account interface as LocalBinder hands it out, over the mailboxes that sign-in stored.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagementTest
{
  private EngineTestSupport mSupport;
  private EngineContext mEngine;
  private AccountManagementInterface mAccounts;

  @Before
  public void setUp() throws Exception
  {
    mSupport = EngineTestSupport.start();
    mEngine = new EngineContext(mSupport.app);
    mEngine.getDb().open();
    // Built after the database is open, so the interface reads mailboxes from an open database.
    mAccounts = new LocalBinder(mEngine).getAccountInterface();
  }

  @After
  public void tearDown()
  {
    mEngine.getDb().close();
    mEngine.onDestroy();
    mSupport.stop();
  }

  @Test
  public void classOfServiceComesFromTheSignedInMailbox() throws Exception
  {
    // A wrong password yields null rather than an exception, and it is tried before any successful
    // sign-in.
    assertNull(AccountManagement.signIn(mSupport.app, EngineTestSupport.BOB, "wrong"));
    long bob = mSupport.signIn(EngineTestSupport.BOB, EngineTestSupport.BOB_PASSWORD);

    // The binder's interface is the same instance that App hands out, so both see one set of
    // accounts.
    assertSame(mAccounts, App.getInstance().getAccountInterface());
    assertEquals(EngineTestSupport.BOB, mAccounts.getCurrentMailbox().getAsString("number"));
    assertEquals("bob@localhost", mAccounts.getMailboxData(bob).getAsString("im_address"));
    assertTrue(mAccounts.isVoipAllowed(bob));
    assertTrue(mAccounts.isCallHoldAllowed(bob));
    assertFalse(mAccounts.isPushToCellAllowed(bob));
    assertFalse(mAccounts.isThreeWayCallingAllowed(bob));
    assertFalse(mAccounts.isAttendedCallTransferAllowed(bob));
    try
    {
      // An id one past the mailbox id returned by sign-in. Asking about a mailbox that is not
      // stored throws instead of answering false.
      mAccounts.isVoipAllowed(bob + 1);
      fail("no AccountException for an unknown mailbox");
    }
    catch (AccountException expected)
    {
    }
  }

  @Test
  public void logoutUnregistersAndRemovesAccountAndMailbox() throws Exception
  {
    long alice = mSupport.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);

    mAccounts.logoutAccount(alice, "User");

    assertEquals(0, AccountManager.get(mSupport.app).getAccountsByType(Constants.ACCOUNT_TYPE).length);
    assertNull(mAccounts.getMailboxData(alice));
    assertNull(mAccounts.getCurrentMailbox());
    // Two service starts are expected in this order: the unregister-and-clear first, then the IM
    // logout with its "remove account" flag set.
    Intent unregister = shadowOf(mSupport.app).getNextStartedService();
    assertEquals(Constants.ACTION_UNREGISTER_AND_CLEAR_PPS_DATA, unregister.getAction());
    Intent imLogout = shadowOf(mSupport.app).getNextStartedService();
    assertEquals(Constants.ACTION_LOGOUT, imLogout.getAction());
    assertTrue(imLogout.getBooleanExtra("remove account", false));
  }

  @Test
  public void criticalErrorLogIsUploadedToTheServer() throws Exception
  {
    long alice = mSupport.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    mAccounts.uploadCriticalErrorToSas(alice);
    // The upload runs on the shared background thread. Idling its looper finishes it before the
    // server's upload folder is listed.
    shadowOf(App.getInstance().getCommonBackgroundHandlerThread().getLooper()).idle();

    File[] logs = mSupport.server.uploads().listFiles();
    assertEquals(1, logs.length);
    // The uploaded file's name starts with the mailbox number and a hyphen.
    assertTrue(logs[0].getName().startsWith(EngineTestSupport.ALICE + "-"));
    assertTrue(new String(Files.readAllBytes(logs[0].toPath())).startsWith("Critical error at"));
  }
}
