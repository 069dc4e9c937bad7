/*
 * The main screen shows one tab at a time: chat conversations, the phone's contacts, or the
 * current mailbox's messages. Only the tabs the mailbox may use are shown. onCreate sends a
 * logged-out user to the splash screen, opens the mailbox database, wires the tab buttons and
 * registers local receivers for call state and mailbox changes. onServiceConnected then decides
 * which tabs to show and opens one through showTab, which swaps the fragment and reports the
 * visible tab to MainTabHelper. InboxFragment reads messages through the activity's mDb and
 * mMailboxId, so it depends on onCreate having set both.
 */
package com.cysadex.main.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cysadex.call.VoipCallStatusTracker;
import com.cysadex.call.frontend.VoipCallStatusChangeReceiver;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.common.Utils;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.MailboxDBAdapter;
import com.cysadex.global.frontend.MainTabHelper;
import com.cysadex.global.frontend.MessageListInterface;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMConversationsFragment;
import com.cysadex.permissions.PermissionsHelper;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.settings.frontend.SettingsActivity;
import com.cysadex.vm.exceptions.AccountException;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen, showing the tabs.
 */
public class MainActivity extends Activity
  implements MessageListInterface, VoipCallStatusTracker, ServiceConnection
{
  private static final Logger sLog = new Logger(MainActivity.class);

  private MainTabHelper mHelper;
  private MailboxDBAdapter mDb;
  /**
   * The mailbox whose messages are shown: taken from the intent extra, or from shared preferences
   * when the extra is absent.
   */
  private long mMailboxId;
  /**
   * Filled only in onServiceConnected, in the order CHAT, CONTACTS, INBOX. While it is empty,
   * onNewIntent ignores tab requests and showTab is never reached from there.
   */
  private final List<TabEnum> mTabs = new ArrayList<>();
  /**
   * Stays null until the first showTab; onResume and onPause read null as meaning no tab has been
   * shown yet.
   */
  private TabEnum mCurrentTab;
  /**
   * True between onResume and onPause. It lets onServiceConnected resume the helper when binding
   * finishes after onResume has already run.
   */
  private boolean mResumed;
  private View mReturnToCallBar;
  private VoipCallStatusChangeReceiver mCallStatusReceiver;
  private final BroadcastReceiver mMailboxesChanged = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      leaveIfLoggedOut();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // This check runs before any setup, so an early return leaves mHelper null. onResume, onPause
    // and onDestroy test mHelper to recognise that case.
    if (leaveIfLoggedOut())
    {
      return;
    }

    // With no extra, the default MAILBOX_ID_LOGGED_OUT is returned, and the test below falls back
    // to the id stored in shared preferences.
    mMailboxId = getIntent().getLongExtra(Constants.EXTRA_MAILBOX_ID, Constants.MAILBOX_ID_LOGGED_OUT);
    if (mMailboxId == Constants.MAILBOX_ID_LOGGED_OUT)
    {
      mMailboxId = Utils.getMailboxIdInSharedPrefs(this);
    }
    mDb = new MailboxDBAdapter(this);
    mDb.open();

    setContentView(R.layout.main);
    mReturnToCallBar = findViewById(R.id.return_to_call_bar);
    mReturnToCallBar.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        sLog.user("Return to call");
        PrimaryUIManager.returnToCurrentCall(MainActivity.this);
      }
    });
    // Every TabEnum value gets a listener here, including tabs that onServiceConnected later
    // hides.
    for (final TabEnum tab : TabEnum.values())
    {
      tabButton(tab).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          sLog.user("Tab ", tab);
          showTab(tab);
        }
      });
    }

    // Both receivers stay registered until onDestroy, which unregisters them under the same
    // mHelper != null guard that marks a completed onCreate.
    LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
    mCallStatusReceiver = new VoipCallStatusChangeReceiver(this);
    broadcasts.registerReceiver(mCallStatusReceiver,
                                new IntentFilter(Constants.ACTION_BROADCAST_CALL_STATE));
    // The engine announces the logout's removal of the mailbox with MAILBOXES_CHANGED.
    IntentFilter mailboxesChanged = new IntentFilter(Constants.MAILBOXES_CHANGED_ACTION);
    // An IntentFilter that has a data scheme matches only intents whose data carries that scheme,
    // so the broadcast must include a URI with this scheme.
    mailboxesChanged.addDataScheme(Constants.CONTENT_URI.getScheme());
    broadcasts.registerReceiver(mMailboxesChanged, mailboxesChanged);

    mHelper = new MainTabHelper(this);
    mHelper.onCreate(savedInstanceState);
    // The user's answer comes back through onRequestPermissionsResult below.
    new PermissionsHelper(this, this).requestMissingPermissions();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Only the permission names are passed on; the helper checks again which permissions are now
    // granted.
    new PermissionsHelper(this, this).onPermissionsResult(permissions);
  }

  /**
   * Once logged out (no current mailbox), the start screens take over.
   */
  private boolean leaveIfLoggedOut()
  {
    // Reads the preference rather than mMailboxId, so a logout that happens after onCreate is also
    // detected.
    if (Utils.getMailboxIdInSharedPrefs(this) != Constants.MAILBOX_ID_LOGGED_OUT)
    {
      return false;
    }
    sLog.info("Not logged in - show the splash screen");
    // Finishing here keeps Back from returning to a screen that has no logged-in mailbox.
    startActivity(new Intent(this, SplashScreenActivity.class));
    finish();
    return true;
  }

  /**
   * Called by the helper once the engine is bound: the tabs that the mailbox may use are shown.
   */
  @Override
  public void onServiceConnected(ComponentName name, IBinder binder)
  {
    AccountManagementInterface accountInterface = ((LocalBinderInterface) binder).getAccountInterface();
    // Cleared first because this method runs again whenever the service reconnects.
    mTabs.clear();
    if (IMHelper.isIMEnabled(this))
    {
      mTabs.add(TabEnum.CHAT);
    }
    // If the account lookup throws, CONTACTS and INBOX stay hidden, leaving at most the CHAT tab.
    try
    {
      if (accountInterface.isVoipAllowed(mMailboxId))
      {
        mTabs.add(TabEnum.CONTACTS);
        mTabs.add(TabEnum.INBOX);
      }
    }
    catch (AccountException e)
    {
      sLog.warn("No mailbox ", mMailboxId, ": ", e);
    }
    for (TabEnum tab : TabEnum.values())
    {
      tabButton(tab).setVisibility(mTabs.contains(tab) ? View.VISIBLE : View.GONE);
    }
    // The helper receives the count even when it is zero, because the early return comes after
    // this call.
    mHelper.onTabsDetermined(mTabs.size());
    if (mTabs.isEmpty())
    {
      return;
    }

    // Example: the extra asks for INBOX but only CHAT is allowed, so the saved default tab is
    // tried; if that is not allowed either, mTabs.get(0), here CHAT, is shown. A missing extra is
    // null, which mTabs never contains, so it also goes to the default.
    TabEnum tab = (TabEnum) getIntent().getSerializableExtra(Constants.EXTRA_TAB_TO_OPEN);
    if (!mTabs.contains(tab))
    {
      tab = PrimaryUIManager.getDefaultTab(this);
    }
    showTab(mTabs.contains(tab) ? tab : mTabs.get(0));
    // If onResume ran before binding, mCurrentTab was still null there, so the helper's onResume
    // happens here instead.
    if (mResumed)
    {
      // showTab has told the helper whether the mailbox is visible.
      mHelper.onResume(mCurrentTab);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // Storing the new intent means a later onServiceConnected reads the newest tab extra.
    setIntent(intent);
    TabEnum tab = (TabEnum) intent.getSerializableExtra(Constants.EXTRA_TAB_TO_OPEN);
    // Before binding, mTabs is empty and the request is dropped here. It is still kept in the
    // intent for onServiceConnected to use.
    if (mTabs.contains(tab))
    {
      showTab(tab);
    }
  }

  private View tabButton(TabEnum tab)
  {
    switch (tab)
    {
      case CHAT:
        return findViewById(R.id.main_tab_chat);
      case CONTACTS:
        return findViewById(R.id.main_tab_contacts);
      // INBOX, and any other value, falls through to the inbox button.
      default:
        return findViewById(R.id.main_tab_inbox);
    }
  }

  private void showTab(TabEnum tab)
  {
    // Selecting the tab that is already shown does nothing, so its fragment is not rebuilt.
    if (tab == mCurrentTab)
    {
      return;
    }
    mCurrentTab = tab;
    Fragment fragment;
    if (tab == TabEnum.CHAT)
    {
      fragment = new IMConversationsFragment();
    }
    else if (tab == TabEnum.CONTACTS)
    {
      fragment = new ContactsFragment();
    }
    else
    {
      fragment = new InboxFragment();
    }
    // commitAllowingStateLoss lets this run from onServiceConnected or onNewIntent after the state
    // has been saved, at the cost of the change not being restored. The fragment is tagged with
    // the tab's name.
    getFragmentManager().beginTransaction()
      .replace(R.id.main_tab_content, fragment, tab.name()).commitAllowingStateLoss();
    for (TabEnum other : TabEnum.values())
    {
      tabButton(other).setSelected(other == tab);
    }
    // Passing mResumed means the mailbox counts as visible only while the screen is in the
    // foreground.
    mHelper.updateVisibleMailbox(mResumed, tab);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // A null helper means onCreate already left for the splash screen.
    if (mHelper == null)
    {
      return;
    }
    mResumed = true;
    // The bar is set again from PJSUA on each resume; later changes arrive through
    // onVoipCallStatusChanged.
    mReturnToCallBar.setVisibility(PJSUA.isActiveCall() ? View.VISIBLE : View.GONE);
    // Before the engine is bound, onServiceConnected does this.
    if (mCurrentTab != null)
    {
      mHelper.onResume(mCurrentTab);
      mHelper.updateVisibleMailbox(true, mCurrentTab);
    }
  }

  @Override
  protected void onPause()
  {
    // Cleared before the helper is paused, so any showTab during the pause reports the mailbox as
    // not visible.
    mResumed = false;
    if (mHelper != null)
    {
      mHelper.onPause();
    }
    if (mCurrentTab != null)
    {
      mHelper.updateVisibleMailbox(false, mCurrentTab);
      // The tab shown at pause becomes the default that onServiceConnected falls back to next
      // time.
      PrimaryUIManager.saveDefaultTab(this, mCurrentTab);
    }
    super.onPause();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    mHelper.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy()
  {
    // Receivers, helper and database exist only when onCreate got past the logout check.
    if (mHelper != null)
    {
      LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
      broadcasts.unregisterReceiver(mCallStatusReceiver);
      broadcasts.unregisterReceiver(mMailboxesChanged);
      mHelper.onDestroy();
      mDb.close();
    }
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.main_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.main_menu_logout)
    {
      // After logout, the MAILBOXES_CHANGED broadcast makes mMailboxesChanged call
      // leaveIfLoggedOut, which leaves once the preference shows no mailbox.
      mHelper.logout();
      return true;
    }
    if (item.getItemId() == R.id.main_menu_settings)
    {
      startActivity(new Intent(this, SettingsActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * The return-to-call bar shows while a call is up.
   */
  @Override
  public void onVoipCallStatusChanged(int state, int duration, int callId)
  {
    sLog.debug("Call ", callId, " state ", state);
    // Any state other than disconnected shows the bar.
    mReturnToCallBar.setVisibility(state == Constants.CALL_STATE_DISCONNECTED ? View.GONE : View.VISIBLE);
  }

  /**
   * The user sees the mailbox's messages while the inbox is the visible tab: they count as seen.
   */
  @Override
  public void setVisibleMailbox(long mailboxId, int messageType, boolean visible)
  {
    // Only a visible mailbox is acted on; hiding one changes nothing here.
    if (visible)
    {
      mDb.updateMailboxVisibleTime(mailboxId);
      // The broadcast carries CONTENT_URI so it matches the scheme-filtered receivers, such as
      // InboxFragment's, which then reload.
      LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent(Constants.MESSAGES_CHANGED_ACTION, Constants.CONTENT_URI));
    }
  }

  /**
   * The CONTACTS tab: the phone's contacts; a tap opens one in the phone's contacts app.
   */
  public static class ContactsFragment extends ListFragment
  {
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
      super.onActivityCreated(savedInstanceState);
      // Contacts are sorted by display name. The adapter owns this cursor and closes it in
      // onDestroy through changeCursor(null).
      Cursor cursor = getActivity().getContentResolver().query(
        ContactsContract.Contacts.CONTENT_URI,
        new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY},
        null, null, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY);
      setListAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, cursor,
                                             new String[] {ContactsContract.Contacts.DISPLAY_NAME_PRIMARY},
                                             new int[] {android.R.id.text1}, 0));
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id)
    {
      // CursorAdapter uses the row's _ID column as the item id, so this URI points at the tapped
      // contact.
      startActivity(new Intent(Intent.ACTION_VIEW,
                               ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
    }

    @Override
    public void onDestroy()
    {
      if (getListAdapter() != null)
      {
        ((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
      }
      super.onDestroy();
    }
  }

  /**
   * The INBOX tab: the current mailbox's messages, read again whenever the engine changes them.
   */
  public static class InboxFragment extends ListFragment
  {
    private final BroadcastReceiver mMessagesChanged = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        load();
      }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
      super.onActivityCreated(savedInstanceState);
      setEmptyText(getString(R.string.main_inbox_empty));
      // The adapter starts with no cursor; load() supplies one, and every later reload replaces
      // it.
      SimpleCursorAdapter adapter = new SimpleCursorAdapter(
        getActivity(), android.R.layout.simple_list_item_2, null,
        new String[] {"caller", "time"}, new int[] {android.R.id.text1, android.R.id.text2}, 0);
      adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
      {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int column)
        {
          // Returning false for other views lets the adapter bind the caller column as plain text.
          if (view.getId() != android.R.id.text2)
          {
            return false;
          }
          ((TextView) view).setText(getString(
            cursor.getInt(cursor.getColumnIndexOrThrow("new")) == 1 ? R.string.main_inbox_new
                                                                    : R.string.main_inbox_old,
            DateUtils.formatDateTime(getActivity(), cursor.getLong(column),
                                     DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME),
            cursor.getInt(cursor.getColumnIndexOrThrow("duration"))));
          // text2 shows the new or old string, filled with the formatted time and the duration.
          // The cursor must have "new" and "duration" columns, or getColumnIndexOrThrow throws.
          return true;
        }
      });
      setListAdapter(adapter);
      // Loading before registering shows the messages at once, without waiting for a broadcast.
      load();
      // The engine's broadcasts carry the mailbox's content URI.
      IntentFilter filter = new IntentFilter(Constants.MESSAGES_CHANGED_ACTION);
      filter.addDataScheme(Constants.CONTENT_URI.getScheme());
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessagesChanged, filter);
    }

    private void load()
    {
      // The host must be MainActivity with mDb open. changeCursor closes the previous cursor.
      MainActivity activity = (MainActivity) getActivity();
      ((SimpleCursorAdapter) getListAdapter()).changeCursor(activity.mDb.getMessages(activity.mMailboxId));
    }

    @Override
    public void onDestroy()
    {
      // Unregistering first means no broadcast can reload the list after the cursor is closed
      // below.
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessagesChanged);
      if (getListAdapter() != null)
      {
        ((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
      }
      super.onDestroy();
    }
  }
}
