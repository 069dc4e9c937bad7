/*
 * Opens the flow for a new chat and chooses its screen based on whether the IM system uses a
 * roster. With a roster, it shows IMNewChatFragment as the whole content and listens for the
 * logout action through LocalBroadcastManager. Without one, it starts IMNewActivity and finishes
 * itself. onDestroy unregisters the receiver only when onCreate registered one.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.im.IMLogoutReceiver;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;

/**
 * The activity for starting a new IM or SMS conversation.
 * It wraps the IMNewChatFragment, or hands over to IMNewActivity
 * when the IM system has no roster.
 */
public class IMNewChatActivity extends LoggedInActivity {
    private IMLogoutReceiver mIMLogoutReceiver;

    /**
     * Builds an Intent with no extras, so each caller starts from the same empty state.
     */
    public static Intent startIntent(Context context) {
        return new Intent(context, IMNewChatActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IMSystem imSystem = IMSystemHolder.getIMSystem(this);
        // The roster check runs on every create, so a recreated activity repeats the decision.
        if (imSystem.usesRoster()) {
            setTitle(R.string.im_choose_new_chat);
            IMNewChatFragment fragment = new IMNewChatFragment();
            // commitAllowingStateLoss lets the replace go through even after state has been saved;
            // such a transaction may be lost if the activity is later restored.
            getFragmentManager().beginTransaction().replace(
                    android.R.id.content, fragment).commitAllowingStateLoss();
            LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
            // This receiver only hears broadcasts sent through LocalBroadcastManager, not
            // system-wide ones.
            mIMLogoutReceiver = new IMLogoutReceiver(this);
            localBroadcastManager.registerReceiver(mIMLogoutReceiver,
                    new IntentFilter("com.cysadex.cp.centraloffice.im.action.LOGOUT"));
        } else {
            // Calling finish after startActivity keeps this activity from staying on the back
            // stack under IMNewActivity.
            Intent textOnlyIntent = new Intent(this, IMNewActivity.class);
            startActivity(textOnlyIntent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // mIMLogoutReceiver stays null on the non-roster path, so the check stops an unregister of
        // something never registered.
        if (mIMLogoutReceiver != null) {
            LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
            localBroadcastManager.unregisterReceiver(mIMLogoutReceiver);
        }
        super.onDestroy();
    }
}
