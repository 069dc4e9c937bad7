package com.cysadex.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cysadex.EngineTestSupport;
import com.cysadex.common.Constants;
import com.cysadex.global.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A kick fetches the mailbox's messages from the server stand-in, stores them and tells the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxManagerTest
{
  private EngineTestSupport mSupport;
  private EngineContext mEngine;
  /**
   * Actions in the order received. Cleared between kicks within a test.
   */
  private final List<String> mBroadcasts = new ArrayList<>();

  @Before
  public void setUp() throws Exception
  {
    mSupport = EngineTestSupport.start();
    mEngine = new EngineContext(mSupport.app);
    mEngine.getDb().open();
    mEngine.getMailboxManager().onCreate(mEngine);

    // Filtered as NotificationController's receiver of these actions is
    IntentFilter filter = new IntentFilter(Constants.MESSAGES_CHANGED_ACTION);
    filter.addAction(Constants.MAILBOXES_CHANGED_ACTION);
    // With a data scheme and authority set, only intents whose data URI is under the content URI
    // match. An action sent without such data would not reach this receiver.
    filter.addDataScheme(Constants.CONTENT_URI.getScheme());
    filter.addDataAuthority(Constants.CONTENT_URI.getAuthority(), null);
    LocalBroadcastManager.getInstance(mSupport.app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        mBroadcasts.add(intent.getAction());
      }
    }, filter);
  }

  @After
  public void tearDown()
  {
    mEngine.getMailboxManager().onDestroy();
    mEngine.getDb().close();
    mEngine.onDestroy();
    mSupport.stop();
  }

  private void kick(long mailboxId)
  {
    // As AccessionService does for SYNC_ACCOUNT_MESSAGES_ACTION
    mEngine.getMailboxManager().kick(mailboxId, 1026);
    shadowOf(App.getInstance().getCommonBackgroundHandlerThread().getLooper()).idle();
    // The background looper runs first, so anything it posts to the main looper is handled by the
    // second idle.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private int count(Cursor cursor)
  {
    try
    {
      return cursor.getCount();
    }
    finally
    {
      // Closes the cursor even if getCount throws, so counting never leaks it.
      cursor.close();
    }
  }

  @Test
  public void kickFetchesStoresAndBroadcastsChanges() throws Exception
  {
    long alice = mSupport.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);

    kick(alice);

    assertEquals(List.of(Constants.MAILBOXES_CHANGED_ACTION, Constants.MESSAGES_CHANGED_ACTION), mBroadcasts);
    assertEquals(2, count(mEngine.getDb().getUnseenMessages(alice)));

    // Nothing new on the server: no MESSAGES_CHANGED; once seen, nothing is unseen
    mBroadcasts.clear();
    kick(alice);
    // MAILBOXES_CHANGED is expected on every kick, and MESSAGES_CHANGED only when the kick stored
    // something new.
    assertEquals(List.of(Constants.MAILBOXES_CHANGED_ACTION), mBroadcasts);
    // Recording the mailbox's visible time makes the stored messages count as seen.
    mEngine.getDb().updateMailboxVisibleTime(alice);
    assertEquals(0, count(mEngine.getDb().getUnseenMessages(alice)));
  }
}
