package com.cysadex.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.cysadex.EngineTestSupport;
import com.cysadex.common.Constants;
import com.cysadex.engine.WorkRequestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import operator.OperatorServer;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest
{
  private EngineTestSupport mEngine;
  private OperatorServer mChangedServer;

  @Before
  public void setUp() throws Exception
  {
    mEngine = EngineTestSupport.start();
    FakeContactsProvider.install();
  }

  @After
  public void tearDown()
  {
    mEngine.stop();
    if (mChangedServer != null)
    {
      mChangedServer.stop();
    }
  }

  // "group source id: contact name" of each raw contact under the account, in name order.
  private List<String> phoneContacts(String account)
  {
    Cursor c = mEngine.app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
        "mimetype = ? AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE account_name = ?"
        + " AND account_type = ?)",
        new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, account,
                       Constants.ACCOUNT_TYPE },
        "data1");
    List<String> names = new ArrayList<String>();
    while (c.moveToNext())
    {
      Cursor g = mEngine.app.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
          new String[] { "sourceid", "group_visible" },
          "_id IN (SELECT data1 FROM data WHERE mimetype = ? AND raw_contact_id = ?)",
          new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                         c.getString(c.getColumnIndexOrThrow("raw_contact_id")) },
          null);
      g.moveToFirst();
      names.add(g.getString(0) + (g.getInt(1) == 1 ? " (visible)" : "") + ": " +
                c.getString(c.getColumnIndexOrThrow("data1")));
      g.close();
    }
    c.close();
    return names;
  }

  @Test
  public void kickSyncsBgLinesAndContactsIntoTwoGroupsAndRemovesWhatTheServerDropped()
    throws Exception
  {
    long mailboxId = mEngine.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    mEngine.startService();
    mEngine.engine().getMailboxManager().kick(mailboxId, WorkRequestManager.CATEGORY_MESSAGES);
    mEngine.idle();

    // Alice's own line is left out.
    assertEquals("[bglines: Bob Baker, bglines: Carol Cooper, allcontacts (visible): Dan Dawson,"
                 + " allcontacts (visible): Erin Ellis]",
                 phoneContacts(EngineTestSupport.ALICE).toString());
    // The BG lines are added to the IM roster.
    List<String> jids = new ArrayList<String>();
    for (Intent started = shadowOf(mEngine.app).getNextStartedService(); started != null;
         started = shadowOf(mEngine.app).getNextStartedService())
    {
      if (Constants.ACTION_ADD_TO_ROSTER.equals(started.getAction()))
      {
        jids.add(started.getStringExtra("remote jid"));
      }
    }
    assertEquals("[5550101, 5550102]", jids.toString());
    Cursor bg = mEngine.app.getContentResolver().query(ContactsProvider.BG_CONTACTS_URI, null,
                                                       null, null, null);
    assertEquals(3, bg.getCount());
    bg.close();

    // The server drops Erin.
    File data = Files.createTempDirectory("operator-data").toFile();
    new File(data, "accounts").mkdir();
    File alice = new File(data, "accounts/" + EngineTestSupport.ALICE + ".properties");
    Files.write(alice.toPath(), Files.readAllLines(
        new File("stubs/server/data/accounts/" + EngineTestSupport.ALICE + ".properties").toPath())
        .stream().filter(line -> !line.startsWith("contact.2=")).toList());
    mChangedServer = OperatorServer.start(0, data);
    Constants.putString(mEngine.app, Constants.PREF_OPERATOR_SERVER_URL, mChangedServer.baseUrl());
    mEngine.engine().getMailboxManager().kick(mailboxId, WorkRequestManager.CATEGORY_MESSAGES);
    mEngine.idle();

    assertEquals("[bglines: Bob Baker, bglines: Carol Cooper, allcontacts (visible): Dan Dawson]",
                 phoneContacts(EngineTestSupport.ALICE).toString());
  }

  @Test
  public void changeToPhoneContactsReachesContactMonitor() throws Exception
  {
    mEngine.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    mEngine.startService();
    final List<Intent> received = new ArrayList<Intent>();
    LocalBroadcastManager.getInstance(mEngine.app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        received.add(intent);
      }
    }, new IntentFilter(Constants.CONTACTS_CHANGED_ACTION));

    ContentValues values = new ContentValues();
    values.put(ContactsContract.RawContacts.ACCOUNT_NAME, "someone@example.com");
    mEngine.app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
    mEngine.idle();

    assertTrue(received.size() > 0);
  }
}
