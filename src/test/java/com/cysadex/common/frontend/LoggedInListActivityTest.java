/*
 * Runs an empty subclass of LoggedInListActivity against an engine that EngineTestSupport starts
 * and binds before each test. One test signs Bob in, opens the screen for his mailbox and checks
 * that it receives the contacts and account interfaces. It also checks that the account interface
 * answers for that mailbox and that a service disconnect clears it. The other test opens an id for
 * which nobody signed in and expects the activity to finish.
 */
package com.cysadex.common.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.cysadex.EngineTestSupport;
import com.cysadex.engine.AccessionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoggedInListActivityTest
{
  /** A logged-in list screen as the app's own would be. */
  public static class MailboxListActivity extends LoggedInListActivity
  {
  }

  private final Application mApp = RuntimeEnvironment.getApplication();
  private EngineTestSupport mEngine;

  @Before
  public void setUp() throws Exception
  {
    mEngine = EngineTestSupport.start();
    mEngine.bindService();
  }

  @After
  public void tearDown()
  {
    mEngine.stop();
  }

  /**
   * The intent targets the subclass and carries the mailbox id under the extra key the base
   * activity reads. setup() drives the activity through create, start and resume.
   */
  private ActivityController<MailboxListActivity> open(long mailboxId)
  {
    return Robolectric.buildActivity(MailboxListActivity.class,
        new Intent(mApp, MailboxListActivity.class)
            .putExtra("com.cysadex.cp.centraloffice.MailboxId", mailboxId)).setup();
  }

  @Test
  public void receivesTheAccountInterfaceOfTheEngineForItsMailbox() throws Exception
  {
    long mailboxId = mEngine.signIn(EngineTestSupport.BOB, EngineTestSupport.BOB_PASSWORD);
    ActivityController<MailboxListActivity> controller = open(mailboxId);
    MailboxListActivity activity = controller.get();

    assertNotNull(activity.mContactsInterface);
    // The mailbox data for the signed-in id is expected to carry Bob's number under "number".
    assertEquals(EngineTestSupport.BOB, activity.mAccountInterface.getMailboxData(mailboxId).getAsString("number"));
    assertFalse(activity.isFinishing());

    // The ServiceConnection callback is called directly, as if the engine had gone away.
    activity.onServiceDisconnected(new ComponentName(mApp, AccessionService.class));
    assertNull(activity.mAccountInterface);
    // The activity is destroyed before tearDown stops the engine.
    controller.destroy();
  }

  @Test
  public void closesWhenItsMailboxIsLoggedOut()
  {
    // No mailbox was signed in, so id 42 has no logged-in mailbox, and the activity is expected to
    // be finishing right after setup.
    assertTrue(open(42).get().isFinishing());
  }
}
