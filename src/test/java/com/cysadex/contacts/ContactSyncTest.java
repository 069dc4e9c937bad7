/*
 * Drives the engine's contact sync for Alice against the operator stub data, with a fake contacts
 * provider installed. Each sync is triggered by kicking the mailbox's messages category and then
 * idling the engine. Alice's phone contacts are then read back as "group: name" strings. The tests
 * cover the two groups written, roster adds for the BG lines, removal of contacts the server
 * dropped, a phone-added contact held as pending until the server returns it and then not
 * duplicated, and a contacts-changed broadcast after an insert under another account.
 * serveAliceChanged starts a second server on an edited copy of Alice's account file, and tearDown
 * stops that server only if one was started.
 */
package com.cysadex.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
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

import org.json.JSONObject;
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
  /**
   * Set only by serveAliceChanged, and stays null in tests that never change the served data.
   */
  private OperatorServer mChangedServer;

  @Before
  public void setUp() throws Exception
  {
    mEngine = EngineTestSupport.start();
    // Installed before any test touches ContactsContract URIs, so the queries and inserts below go
    // to the fake provider.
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
    // Selects the StructuredName rows (data1 holds the name) of raw contacts owned by this account
    // with the app's account type, sorted by data1 so the list comes back in name order.
    Cursor c = mEngine.app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
        "mimetype = ? AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE account_name = ?"
        + " AND account_type = ?)",
        new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, account,
                       Constants.ACCOUNT_TYPE },
        "data1");
    List<String> names = new ArrayList<String>();
    while (c.moveToNext())
    {
      // For each name row, looks up the group whose _id is referenced by the contact's
      // GroupMembership row, reading the group's source id and visibility.
      Cursor g = mEngine.app.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
          new String[] { "sourceid", "group_visible" },
          "_id IN (SELECT data1 FROM data WHERE mimetype = ? AND raw_contact_id = ?)",
          new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                         c.getString(c.getColumnIndexOrThrow("raw_contact_id")) },
          null);
      // Only the first group found is reported for each contact.
      g.moveToFirst();
      // A visible group gets " (visible)" after its source id, for example "allcontacts (visible):
      // Dan Dawson".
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
    // The first kick performs the initial download of Alice's account into the phone contacts.
    kick(mailboxId);

    // Alice's own line is left out.
    assertEquals("[bglines: Bob Baker, bglines: Carol Cooper, allcontacts (visible): Dan Dawson,"
                 + " allcontacts (visible): Erin Ellis]",
                 phoneContacts(EngineTestSupport.ALICE).toString());
    // The BG lines are added to the IM roster.
    List<String> jids = new ArrayList<String>();
    // getNextStartedService removes each recorded start as it returns it, so this loop drains them
    // all and ends at null. Only roster-add intents contribute a jid.
    for (Intent started = shadowOf(mEngine.app).getNextStartedService(); started != null;
         started = shadowOf(mEngine.app).getNextStartedService())
    {
      if (Constants.ACTION_ADD_TO_ROSTER.equals(started.getAction()))
      {
        jids.add(started.getStringExtra("remote jid"));
      }
    }
    // These are the two BG line numbers; Alice's own line is not among them.
    assertEquals("[5550101, 5550102]", jids.toString());
    // This table holds 3 rows, although only two BG lines appear among the phone contacts above.
    Cursor bg = mEngine.app.getContentResolver().query(ContactsProvider.BG_CONTACTS_URI, null,
                                                       null, null, null);
    assertEquals(3, bg.getCount());
    bg.close();

    // The server drops Erin.
    serveAliceChanged("contact.2=", null);
    kick(mailboxId);

    assertEquals("[bglines: Bob Baker, bglines: Carol Cooper, allcontacts (visible): Dan Dawson]",
                 phoneContacts(EngineTestSupport.ALICE).toString());
  }

  private void kick(long mailboxId) throws Exception
  {
    // Kicking the messages category starts the sync, and the idle lets it finish before the caller
    // asserts.
    mEngine.engine().getMailboxManager().kick(mailboxId, WorkRequestManager.CATEGORY_MESSAGES);
    mEngine.idle();
  }

  // Serves Alice's account with the lines starting with drop removed and the line add added.
  private void serveAliceChanged(String drop, String add) throws Exception
  {
    // A fresh temporary folder is used on each call, with only an accounts subfolder, and the
    // server is started on that folder.
    File data = Files.createTempDirectory("operator-data").toFile();
    new File(data, "accounts").mkdir();
    String name = "accounts/" + EngineTestSupport.ALICE + ".properties";
    // Reads from the stub data each time, so every call edits the original file rather than an
    // earlier edit.
    List<String> lines = new ArrayList<String>(Files.readAllLines(new File("stubs/server/data/" + name).toPath()));
    // A null drop matches no line, so nothing is removed.
    lines.removeIf(line -> drop != null && line.startsWith(drop));
    if (add != null)
    {
      lines.add(add);
    }
    Files.write(new File(data, name).toPath(), lines);
    // Each test calls this at most once, so tearDown has only this one server to stop.
    mChangedServer = OperatorServer.start(0, data);
    Constants.putString(mEngine.app, Constants.PREF_OPERATOR_SERVER_URL, mChangedServer.baseUrl());
  }

  @Test
  public void contactAddedOnPhoneIsPendingUntilTheServerHasItThenNotDuplicated() throws Exception
  {
    long mailboxId = mEngine.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    mEngine.startService();
    kick(mailboxId);
    // Creates a raw contact under Alice's account type with a name row and a phone row, as if it
    // had been added on the phone.
    ContentValues raw = new ContentValues();
    raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, EngineTestSupport.ALICE);
    raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
    long rawId = ContentUris.parseId(mEngine.app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
    for (String[] row : new String[][] {
           { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Gail Green" },
           { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555-0166" } })
    {
      ContentValues data = new ContentValues();
      data.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
      data.put(ContactsContract.Data.MIMETYPE, row[0]);
      data.put(ContactsContract.Data.DATA1, row[1]);
      mEngine.app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
    }
    // This kick is expected to register the new phone contact as pending.
    kick(mailboxId);
    ContactCorrelator correlator =
      mEngine.engine().getMailboxManager().findWorkRequestManager(mailboxId).getContactCorrelator();
    // Gail as the server would describe her, with id cp3. Her work phone 5550166 is the phone's
    // "555-0166" without the dash.
    Contact gail = new CPContact(new JSONObject("{id:cp3,givenName:Gail,familyName:Green,workPhone:5550166}"));
    // The correlator matches this server contact to the phone's raw contact while it is still
    // pending.
    assertEquals(rawId, (long) correlator.findMatchingContact(gail).getRawContactId());

    // The server now lists Gail as contact 3 with the same name and number.
    serveAliceChanged(null, "contact.3=cp3;Gail;Green;5550166");
    kick(mailboxId);

    // Once the server has her, she no longer matches as pending, and the list below shows one
    // Gail, not two.
    assertEquals(null, correlator.findMatchingContact(gail));
    assertEquals("[bglines: Bob Baker, bglines: Carol Cooper, allcontacts (visible): Dan Dawson,"
                 + " allcontacts (visible): Erin Ellis, allcontacts (visible): Gail Green]",
                 phoneContacts(EngineTestSupport.ALICE).toString());
  }

  @Test
  public void changeToPhoneContactsReachesContactMonitor() throws Exception
  {
    // No kick follows, so the mailbox id is not needed. The broadcast is expected to come from the
    // change to the phone contacts alone.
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
    // The inserted raw contact belongs to another account and has no account type, yet it is still
    // expected to produce a broadcast.
    values.put(ContactsContract.RawContacts.ACCOUNT_NAME, "someone@example.com");
    mEngine.app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
    // Idling lets the change notification run and the broadcast be delivered before the check.
    mEngine.idle();

    assertTrue(received.size() > 0);
  }
}
