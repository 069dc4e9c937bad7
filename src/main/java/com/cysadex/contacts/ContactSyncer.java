/*
 * Brings a mailbox's fetched contact lists into the phone's contacts storage. syncMailbox turns
 * each JSON array into Contact objects, replaces the BG contacts provider table with the BG lines,
 * and hands each list to perform with its own sync operation. perform finds or creates the
 * operation's group, reads the account's raw contacts that the operation selects, and sorts them
 * into deleted on the phone, added on the phone and synced before. It then writes new or changed
 * server contacts, deletes those the server dropped, and queues phone additions in the correlator,
 * telling the operation to update the server when anything changed locally.
 */
package com.cysadex.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.engine.EngineContext;
import com.cysadex.vm.exceptions.AccountException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The contact sync that ContactSyncOperation leaves to the engine: it brings the raw contacts
 * under the app's account into line with an operation's contacts, as the operation's methods
 * describe. Run from the mailbox's fetch.
 */
public class ContactSyncer
{
  private static final Logger sLog = new Logger(ContactSyncer.class);

  /**
   * Syncs a mailbox's fetched BG lines and personal contacts (arrays of contact records, either
   * may be null) into the BG contacts provider and the phone's contacts.
   */
  public static void syncMailbox(EngineContext context,
                                 long mailboxId,
                                 String mailboxNumber,
                                 JSONArray bgLines,
                                 JSONArray contacts)
  {
    if (bgLines != null)
    {
      Contact[] lines = new Contact[bgLines.length()];
      ContentValues[] rows = new ContentValues[lines.length];
      for (int i = 0; i < lines.length; i++)
      {
        JSONObject record = bgLines.optJSONObject(i);
        lines[i] = new BGContact(record);
        rows[i] = ContactsProvider.toValues(lines[i]);
      }
      // Every row is deleted before the insert, so the table holds exactly this fetch's lines; an
      // empty array leaves it empty.
      ContentResolver cr = context.getContentResolver();
      cr.delete(ContactsProvider.BG_CONTACTS_URI, null, null);
      cr.bulkInsert(ContactsProvider.BG_CONTACTS_URI, rows);
      // No correlator is passed, so rows added on the phone in the BG group are never queued for
      // upload (see the correlator check below).
      perform(new BGContactSyncOperation(context, lines, mailboxNumber), null);
    }
    if (contacts != null)
    {
      Contact[] cpContacts = new Contact[contacts.length()];
      for (int i = 0; i < cpContacts.length; i++)
      {
        cpContacts[i] = new CPContact(contacts.optJSONObject(i));
      }
      try
      {
        // Personal contacts use the mailbox's correlator; if this block throws AccountException,
        // only the personal sync is skipped, and the BG lines already written stay.
        perform(new CPContactSyncOperation(context, cpContacts, mailboxId, mailboxNumber),
                context.getMailboxManager().findWorkRequestManager(mailboxId)
                                           .getContactCorrelator());
      }
      catch (AccountException e)
      {
        sLog.exception("No mailbox data for " + mailboxId, e);
      }
    }
  }

  /**
   * Performs one operation. Locally-added contacts are kept in the correlator, if given, until the
   * server has them.
   */
  static void perform(ContactSyncOperation op, ContactCorrelator correlator)
  {
    ContentResolver cr = op.getContext().getContentResolver();
    String account = op.getAccountName();
    sLog.info("Syncing ", op.getGroupSourceId(), " for ", account);
    long groupId = getGroup(cr, op);
    // -1 comes only from a null group cursor; then nothing is read or written.
    if (groupId == -1)
    {
      sLog.warn("No contacts provider");
      return;
    }

    // The rows the operation selects: those synced before, those added or deleted on the phone.
    Map<String, Contact> synced = new HashMap<String, Contact>();
    // Rows with no source id were created on the phone and have no server copy yet, so they are
    // keyed by raw contact id; synced rows are keyed by their server id.
    Map<Long, Contact> added = new HashMap<Long, Contact>();
    boolean changedLocally = false;
    String[] selectionArgs = op.getSelectionArgs();
    // The account name and type must come first to fill the first two placeholders of the where
    // clause; the operation's own arguments follow for its selection fragment.
    List<String> args = new ArrayList<String>();
    args.add(account);
    args.add(Constants.ACCOUNT_TYPE);
    for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++)
    {
      args.add(selectionArgs[i]);
    }
    Cursor c = cr.query(asSyncAdapter(RawContacts.CONTENT_URI, account),
                        new String[] { RawContacts._ID, RawContacts.SOURCE_ID,
                                       RawContacts.SYNC2, RawContacts.DELETED },
                        RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE +
                        " = ? AND " + op.getSelection(),
                        args.toArray(new String[args.size()]),
                        null);
    while (c != null && c.moveToNext())
    {
      // Columns are read by index in projection order: id, source id, version (SYNC2), deleted
      // flag.
      Contact contact = op.createContact(c.getLong(0), c.getString(1), c);
      // A nonzero DELETED flag means the user removed it on the phone; it is deleted for good and
      // counts as a local change for the server.
      if (c.getInt(3) != 0)
      {
        // Deleted on the phone: remove it for good.
        sLog.info("Contact ", c.getLong(0), " deleted locally");
        deleteRawContact(cr, account, c.getLong(0));
        op.deletedLocalContact();
        changedLocally = true;
      }
      else if (contact.getSourceId() == null)
      {
        added.put(contact.getRawContactId(), contact);
      }
      else
      {
        synced.put(contact.getSourceId(), contact);
      }
    }
    if (c != null)
    {
      c.close();
    }

    Contact[] contacts = op.getContacts();
    for (int i = 0; contacts != null && i < contacts.length; i++)
    {
      Contact contact = contacts[i];
      // An excluded contact is not removed from synced, so if the phone already has a copy it is
      // deleted after this loop.
      if (op.excludeContact(contact))
      {
        continue;
      }
      // Removing the match here leaves in synced only the contacts the server no longer lists.
      Contact old = synced.remove(contact.getSourceId());
      if (old == null)
      {
        // A pending match (same name and work digits) reuses the raw contact the user added, now
        // stamped with the server id; dropping it from added keeps it from being queued again.
        Contact pending = op.getPendingContact(contact);
        if (pending != null)
        {
          // The server now has a contact added here: this raw contact becomes its copy.
          writeContact(cr, op, pending.getRawContactId(), contact, groupId);
          op.completePendingContact(pending);
          added.remove(pending.getRawContactId());
        }
        else
        {
          writeContact(cr, op, null, contact, groupId);
        }
      }
      else if (!contact.getVersion().equals(old.getVersion()))
      {
        writeContact(cr, op, old.getRawContactId(), contact, groupId);
      }
      // Called for every non-excluded server contact, whether or not it was written.
      op.maybeAddToImRoster(contact);
    }

    // Contacts that the server no longer has.
    for (Contact gone : synced.values())
    {
      deleteRawContact(cr, account, gone.getRawContactId());
    }

    for (Contact local : added.values())
    {
      // Name and number are loaded from the data rows so the correlator can compare them with
      // server contacts.
      local.readData(cr);
      if (correlator != null && correlator.findMatchingContact(local) == null)
      {
        // When the server is full the contact is not queued and does not by itself trigger a
        // server update.
        if (op.isServerFull())
        {
          sLog.warn("Server contact list full, not adding ", local.getRawContactId());
        }
        else
        {
          correlator.addContact(local);
          changedLocally = true;
        }
      }
    }
    if (changedLocally)
    {
      // Reached only after a phone deletion or a newly queued addition.
      op.updateServer();
    }
  }

  // Finds the operation's group under the account by its source id, creating it if need be.
  // -1: there is no contacts provider.
  private static long getGroup(ContentResolver cr, ContactSyncOperation op)
  {
    String account = op.getAccountName();
    Uri groups = asSyncAdapter(Groups.CONTENT_URI, account);
    Cursor c = cr.query(groups,
                        new String[] { Groups._ID },
                        Groups.ACCOUNT_NAME + " = ? AND " + Groups.ACCOUNT_TYPE + " = ? AND " +
                        Groups.SOURCE_ID + " = ?",
                        new String[] { account, Constants.ACCOUNT_TYPE, op.getGroupSourceId() },
                        null);
    // A null cursor means the contacts provider is unavailable.
    if (c == null)
    {
      return -1;
    }
    try
    {
      // The first matching group wins; the cursor is closed before any insert below.
      if (c.moveToFirst())
      {
        return c.getLong(0);
      }
    }
    finally
    {
      c.close();
    }
    ContentValues values = new ContentValues();
    values.put(Groups.ACCOUNT_NAME, account);
    values.put(Groups.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
    values.put(Groups.SOURCE_ID, op.getGroupSourceId());
    values.put(Groups.TITLE, op.getGroupTitle());
    values.put(Groups.GROUP_VISIBLE, op.isGroupVisible() ? 1 : 0);
    // The new group's id is taken from the URI the insert returns.
    return ContentUris.parseId(cr.insert(groups, values));
  }

  // Writes the contact as a new raw contact (rawContactId null) or over an existing one's data.
  private static void writeContact(ContentResolver cr,
                                   ContactSyncOperation op,
                                   Long rawContactId,
                                   Contact contact,
                                   long groupId)
  {
    String account = op.getAccountName();
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    Uri rawContacts = asSyncAdapter(RawContacts.CONTENT_URI, account);
    Uri data = asSyncAdapter(Data.CONTENT_URI, account);
    // SOURCE_ID and SYNC2 let the next sync map this row to its server contact and compare
    // versions; DIRTY 0 clears the provider's changed flag.
    ContentValues raw = new ContentValues();
    raw.put(RawContacts.SOURCE_ID, contact.getSourceId());
    raw.put(RawContacts.SYNC2, contact.getVersion());
    raw.put(RawContacts.DIRTY, 0);
    if (rawContactId == null)
    {
      raw.put(RawContacts.ACCOUNT_NAME, account);
      raw.put(RawContacts.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
      // The operation selects its rows by sync1: a single value, or none ("is null").
      String[] selectionArgs = op.getSelectionArgs();
      // A new row gets the operation's first selection value in SYNC1 (or null when there are
      // none), so the operation's selection finds it on the next sync.
      raw.put(RawContacts.SYNC1, (selectionArgs == null) ? null : selectionArgs[0]);
      ops.add(ContentProviderOperation.newInsert(rawContacts).withValues(raw).build());
    }
    else
    {
      ops.add(ContentProviderOperation.newUpdate(
                  ContentUris.withAppendedId(rawContacts, rawContactId))
              .withValues(raw).build());
      // The existing data rows are deleted before the new ones are inserted in the same batch, so
      // the contact's data is replaced rather than merged; reversing the order would delete the
      // new rows too.
      ops.add(ContentProviderOperation.newDelete(data)
              .withSelection(Data.RAW_CONTACT_ID + " = ?",
                             new String[] { String.valueOf(rawContactId) })
              .build());
    }
    // Each write inserts the same three data rows: structured name, work number and membership of
    // the operation's group.
    ops.add(dataRow(data, rawContactId)
            .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
            .withValue(StructuredName.DISPLAY_NAME, contact.getFullName())
            .withValue(StructuredName.GIVEN_NAME, contact.getGivenName())
            .withValue(StructuredName.FAMILY_NAME, contact.getFamilyName())
            .build());
    ops.add(dataRow(data, rawContactId)
            .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
            .withValue(Phone.NUMBER, contact.getWorkPhone())
            .withValue(Phone.TYPE, Phone.TYPE_WORK)
            .build());
    ops.add(dataRow(data, rawContactId)
            .withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
            .withValue(GroupMembership.GROUP_ROW_ID, groupId)
            .build());
    try
    {
      // A failed batch is logged and swallowed, so the sync goes on with the next contact.
      cr.applyBatch(ContactsContract.AUTHORITY, ops);
    }
    catch (Exception e)
    {
      sLog.exception("Failed to write contact " + contact.getSourceId(), e);
    }
  }

  private static ContentProviderOperation.Builder dataRow(Uri data, Long rawContactId)
  {
    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(data);
    // For a new contact the back reference takes the id produced by operation 0 of the batch,
    // which is always the raw contact insert.
    return (rawContactId == null) ? builder.withValueBackReference(Data.RAW_CONTACT_ID, 0)
                                  : builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
  }

  private static void deleteRawContact(ContentResolver cr, String account, long rawContactId)
  {
    // Through the sync-adapter URI the row is removed outright instead of being flagged DELETED.
    cr.delete(ContentUris.withAppendedId(asSyncAdapter(RawContacts.CONTENT_URI, account),
                                         rawContactId),
              null, null);
  }

  // As the account's sync adapter, deletes are final rather than marked.
  private static Uri asSyncAdapter(Uri uri, String account)
  {
    // The account name and type parameters identify whose sync adapter is calling.
    return uri.buildUpon()
              .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
              .appendQueryParameter(RawContacts.ACCOUNT_NAME, account)
              .appendQueryParameter(RawContacts.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE)
              .build();
  }
}
