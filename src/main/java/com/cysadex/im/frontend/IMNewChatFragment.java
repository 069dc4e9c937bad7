/*
 * Shows a list of roster entries of the contact or background-contact type, and reuses
 * IMChatsFragment's list and loader code through a roster content-URI query. A search box narrows
 * the list by name: each text change rewrites the selection and its arguments, then restarts
 * loader 0. The per-row accessors read cursor columns by index (5 status, 6 type, 7 jid), so they
 * depend on the order of JidRosterEntry.RosterQuery.PROJECTION. Accessors that only make sense for
 * messages return null or false. The context menu drops the delete and attach items.
 */
package com.cysadex.im.frontend;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.Logger;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.JidRosterEntry;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * A fragment providing a pick list of the active chats, as well
 * as a way to filter so that a Chat not in the list can be started.
 */
public class IMNewChatFragment extends IMChatsFragment {
    private static final Logger sLog = new Logger(IMNewChatFragment.class);


    /**
     * The two selection arguments fill the (?,?) placeholders in Query.SELECTION with the contact
     * and background-contact entry types, in that order.
     */
    public IMNewChatFragment() {
        super(IMProvider.ROSTER_CONTENT_URI,
              Query.PROJECTION,
              Query.SELECTION,
              new String[] {
                  String.valueOf(IMProvider.ENTRY_TYPE_CONTACT),
                  String.valueOf(IMProvider.ENTRY_TYPE_BG_CONTACT) },
              Query.ORDER,
              0,
              true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The empty-state message is set again on each start, in the view that noItems() returns.
        TextView emptyText = (TextView)
                noItems().findViewById(R.id.emptyText);
        emptyText.setText(getActivity().getString(
                R.string.you_have_no_im_contacts));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflating with a null parent leaves root unattached; the caller attaches the returned
        // view.
        View root = inflater.inflate(R.layout.im_chat_list_custom,
                                     null);
        // This keeps the keyboard hidden when the window appears, even though the screen has a
        // search field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        EditText et = (EditText) root.findViewById(R.id.newChatSearchEntry);
        sLog.user("View contacts");
        AnalyticsAgent.logEvent("IM view contacts");
        et.addTextChangedListener(new TextWatcher() {
            // Becomes true once a non-empty filter has been logged, so analytics records one event
            // per filtering session rather than one per keystroke.
            private boolean mFilterNoted;

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // The third placeholder is joined with '%' by SQLite's || operator, so typing
                // "ann" runs name LIKE '%ann%' and matches "Joanne". The typed text is bound as an
                // argument, but any % or _ in it still acts as a wildcard.
                mSelection =
                        "type IS NOT NULL AND entry_type IN (?,?) AND name LIKE '%' || ? || '%'";
                // Only the first two arguments are carried over, so the entry types stay in place
                // across repeated edits and the filter text is always the third argument.
                mArgs = new String[] { mArgs[0], mArgs[1], s.toString() };
                // Restarting loader 0 reruns the query with the new mSelection and mArgs; this
                // fragment acts as the loader callbacks.
                getLoaderManager().restartLoader(0, null,
                        IMNewChatFragment.this);
                // An empty filter re-arms the logging of filter usage.
                if (s.length() == 0) {
                    mFilterNoted = false;
                    sLog.user("Filter reset");
                } else {
                    // Only the first non-empty change after a reset is logged.
                    if (!mFilterNoted) {
                        sLog.user("Filter contacts");
                        AnalyticsAgent.logEvent("IM filter contacts");
                        mFilterNoted = true;
                    }
                }
            }

        });
        return root;
    }

    /**
     * The column indexes used in the accessors below (5, 6, 7) follow the order of PROJECTION.
     */
    interface Query {

        // column order specified by JidRosterEntry
        public static final String[] PROJECTION = JidRosterEntry.RosterQuery.PROJECTION;

        public static final String SELECTION = "type IS NOT NULL AND entry_type IN (?,?)";

        /**
         * NOCASE sorts names without regard to ASCII case, so "alice" comes before "Bob".
         */
        public static final String ORDER = "name COLLATE NOCASE";
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The roster does not support deleting conversations -
        // remove this option from the menu.
        menu.removeItem(R.id.chats_context_delete);

        // Attaching is not offered here either.
        menu.removeItem(R.id.chat_attach);
    }

    @Override
    protected String[] getConversationIds(final Cursor cursor) {
        // Column 7 holds the jid; IMSystem turns it into one conversation ID for this row.
        String jid = cursor.getString(7);
        IMSystem imSystem = IMSystemHolder.getIMSystem(mContext);
        return new String[] { imSystem.conversationIdForJid(jid) };
    }

    /**
     * A roster row carries no message data, so this and the other message accessors below return
     * null.
     */
    @Override
    protected Integer getCount(Cursor cursor) {
        return null;
    }

    @Override
    protected Long getDate(Cursor cursor) {
        // We shouldn't need this at all for the roster list
        return null;
    }

    @Override
    protected Long getDeliveryReport(Cursor cursor) {
        return null;
    }

    @Override
    protected Integer getDirection(Cursor cursor) {
        // Not a message
        return null;
    }

    @Override
    protected Integer getEdited(Cursor cursor) {
        return null;
    }

    @Override
    protected String getFileTransferFilename(Cursor cursor) {
        return null;
    }

    @Override
    protected Integer getFileTransferSize(Cursor cursor) {
        return null;
    }

    @Override
    protected Integer getFileTransferStatus(Cursor cursor) {
        return null;
    }

    @Override
    protected IMRecipient[] getIMRecipients(final Cursor cursor) {
        return null;
    }

    /**
     * Each row is a single contact, which matches getConversationType returning
     * ONE_TO_ONE_WITH_CONTACT, so both group flags are false.
     */
    @Override
    protected boolean getIsGroupChat(final Cursor cursor) {
        return false;
    }

    @Override
    protected boolean getIsGroupMms(final Cursor cursor) {
        return false;
    }

    @Override
    protected Integer getItemType(Cursor cursor) {
        return null;
    }

    @Override
    protected String getNick(final Cursor cursor) {
        return null;
    }

    @Override
    protected CharSequence getText(Cursor cursor) {
        return null;
    }

    @Override
    protected String[] getRemoteJids(final Cursor cursor) {
        // The same jid column that getConversationIds uses, wrapped in a one-element array.
        return new String[]{ cursor.getString(7) };
    }

    @Override
    protected List<JidRosterEntry> getRecipients(Cursor cursor) {
        ContactUtils contactUtils = ContactUtils.getInstance(mContext);
        List<JidRosterEntry> recipients = new ArrayList<JidRosterEntry>();
        // The list always holds exactly one entry built from the current cursor row;
        // getPresenceLevel reads element 0.
        recipients.add(JidRosterEntry.fromRosterEntry(mContext, cursor, contactUtils));
        return recipients;
    }

    @Override
    protected boolean preventChat(final Cursor cursor) {
        // Column 6 is used as an ordinal into ItemType.values(); a value outside that range throws
        // ArrayIndexOutOfBoundsException. A chat is blocked only when the subscription type is
        // none.
        RosterPacket.ItemType type = RosterPacket.ItemType.values()[cursor.getInt(6)];
        return (type == RosterPacket.ItemType.none);
    }

    @Override
    protected boolean inRoster(final Cursor cursor) {
        // A row counts as in the roster whenever column 6 holds any value.
        return !cursor.isNull(6);
    }

    @Override
    protected boolean isRosterRequest(final Cursor cursor) {
        // Any status other than ROSTER_STATUS_NONE in column 5 is treated as a pending roster
        // request; getStatus returns the raw value.
        return cursor.getInt(5) != IMProvider.ROSTER_STATUS_NONE;
    }

    @Override
    protected RosterPacket.ItemType getType(final Cursor cursor) {
        return RosterPacket.ItemType.values()[cursor.getInt(6)];
    }

    @Override
    protected int getStatus(Cursor cursor) {
        return cursor.getInt(5);
    }

    @Override
    protected IMConversationType getConversationType(Cursor cursor) {
        return IMConversationType.ONE_TO_ONE_WITH_CONTACT;
    }

    @Override
    protected Long getContactId(Cursor cursor) {
        ContactUtils contactUtils = ContactUtils.getInstance(mContext);
        // A full JidRosterEntry is built on each call just to read its contact ID.
        JidRosterEntry recipient = JidRosterEntry.fromRosterEntry(mContext, cursor, contactUtils);
        return recipient.getContactId();
    }

    @Override
    protected Integer getPresenceLevel(Cursor cursor) {
        // This goes through getRecipients, so every call builds a fresh entry from the row.
        List<JidRosterEntry> recipients = getRecipients(cursor);
        return recipients.get(0).presence.level;
    }

    /**
     * These no-op overrides stop base-class calls from changing the custom layout; the empty
     * message is set in onStart instead.
     */
    @Override
    public void setEmptyText(CharSequence text) {
    }

    @Override
    public void setListShown(boolean shown) {
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
    }
}
