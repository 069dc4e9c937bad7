/*
 * Base list screen that reads a mailbox ID from the launching intent, binds to AccessionService,
 * and hands the service's account interface to a LoggedInHelper once the binder arrives. onCreate
 * must run first, because it sets mMailboxId and creates mLoggedInHelper, which onServiceConnected
 * and onDestroy both rely on. The account and contacts interfaces are non-null only between
 * service connection and disconnection.
 */
package com.cysadex.common.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.cysadex.contacts.ContactsInterface;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.vm.exceptions.MissingExtraException;

/**
 * A list activity that needs the user to be logged in to work
 */
public abstract class LoggedInListActivity extends EnhancedListActivity
                                           implements ServiceConnection
{

    protected LoggedInHelper mLoggedInHelper;

    protected AccountManagementInterface mAccountInterface;
    protected ContactsInterface mContactsInterface;

    protected long mMailboxId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fails in onCreate with MissingExtraException if the extras are absent or lack this key,
        // so the screen never runs without a mailbox.
        mMailboxId = getMandatoryLong(getIntent().getExtras(),
                                               "com.cysadex.cp.centraloffice.MailboxId");
        mLoggedInHelper = new LoggedInHelper(this, mMailboxId);
        bindService(new Intent(this, AccessionService.class), this,
                    Context.BIND_AUTO_CREATE);
    }

    /**
     * If bundle contains the given String then return its associated long value
     *
     * Throw MissingExtraException if it does not contain the given String
     */
    protected long getMandatoryLong(Bundle bundle, String extra)
    {
        if (bundle == null || !bundle.containsKey(extra))
        {
            throw new MissingExtraException(extra);
        }

        // The containsKey check is needed because getLong returns 0 for a missing key, which could
        // not be told apart from a stored 0.
        return bundle.getLong(extra);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        super.onServiceConnected(name, binder);

        // The cast requires the binder returned by AccessionService to implement
        // LocalBinderInterface, or a ClassCastException is thrown here.
        LocalBinderInterface localBinder = (LocalBinderInterface)binder;
        mAccountInterface = localBinder.getAccountInterface();
        mContactsInterface = localBinder.getContactsInterface();

        mLoggedInHelper.onServiceConnected(this, mAccountInterface);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // Cleared so subclasses see null rather than a stale interface once the service has gone.
        mAccountInterface = null;
        mContactsInterface = null;

        super.onServiceDisconnected(name);
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the bindService call in onCreate.
        unbindService(this);

        mLoggedInHelper.onDestroy();

        super.onDestroy();
    }
}
