/*
 * Before login, requests the CDAP service provider list and waits for the CDAP result broadcast. A
 * list success fills the list, sorted by name; a failure shows a status message. A tap stores the
 * chosen provider's id and moves on to the next login step. The receiver is registered before the
 * request is made and is unregistered in onDestroy.
 */
package com.cysadex.cdap.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cysadex.cdap.CDAPThread;
import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.ServiceProviderDetails;
import com.cysadex.login.frontend.StartLoginActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Pre-login screen that shows the CDAP service provider list and stores the chosen provider id.
 */
public class ServiceProviderSelectionActivity extends StartLoginActivity
{
  private static final Logger sLog = new Logger(ServiceProviderSelectionActivity.class);

  private ListView mProviderList;
  private TextView mStatus;

  public ServiceProviderSelectionActivity()
  {
    super(Type.CHOOSE_PROVIDER);
  }

  public static Intent createIntent(Context context)
  {
    return new Intent(context, ServiceProviderSelectionActivity.class);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.service_provider_selection);
    setTitle(R.string.cdap_choose_provider);
    mStatus = (TextView) findViewById(R.id.cdap_status);
    mProviderList = (ListView) findViewById(R.id.cdap_provider_list);
    mProviderList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // The adapter holds ServiceProviderDetails, so each item can be cast back to one.
        onProviderChosen((ServiceProviderDetails) parent.getItemAtPosition(position));
      }
    });

    // Registered before the request below, so its result broadcast cannot come before the receiver
    // is listening.
    LocalBroadcastManager.getInstance(this).registerReceiver(
        mListReceiver, new IntentFilter(Constants.ACTION_CDAP_REQUEST_COMPLETE));
    mCDAPRetrieval.retrieveServiceProviderList();
  }

  @Override
  protected void onDestroy()
  {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mListReceiver);
    super.onDestroy();
  }

  private void onProviderChosen(ServiceProviderDetails provider)
  {
    sLog.user("Chose service provider ", provider.getId());
    // This is the id that CDAPURL adds as the "id" parameter to poll and branding URLs.
    Constants.putString(this, Constants.PREF_SERVICE_PROVIDER_ID, provider.getId());
    launchNextActivity();
  }

  private final BroadcastReceiver mListReceiver = new BroadcastReceiver()
  {
    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent)
    {
      // Results travel as enum ordinals. A missing extra gives -1, which matches no result and
      // counts as a failure.
      int result = intent.getIntExtra(Constants.EXTRA_CDAP_RESULT, -1);
      if (result != CDAPThread.CDAPResults.CDAP_LIST_SUCCESS.ordinal())
      {
        // A branding result is not for this screen, and needs no change to it.
        if (result != CDAPThread.CDAPResults.CDAP_BRANDING_SUCCESS.ordinal())
        {
          mStatus.setText(R.string.cdap_list_failed);
        }
        return;
      }

      // The map is keyed by provider id; only its values are shown.
      HashMap<String, ServiceProviderDetails> spList =
          (HashMap<String, ServiceProviderDetails>) intent.getSerializableExtra(Constants.EXTRA_CDAP_LIST);
      ArrayList<ServiceProviderDetails> providers =
          new ArrayList<ServiceProviderDetails>(spList.values());
      Collections.sort(providers, new Comparator<ServiceProviderDetails>()
      {
        @Override
        public int compare(ServiceProviderDetails a, ServiceProviderDetails b)
        {
          // Case is ignored, so "acme" sorts before "Beta".
          return a.getName().compareToIgnoreCase(b.getName());
        }
      });

      // The status text is hidden once a list has loaded.
      mStatus.setVisibility(View.GONE);
      // ArrayAdapter shows each provider's toString in simple_list_item_1.
      mProviderList.setAdapter(new ArrayAdapter<ServiceProviderDetails>(
          ServiceProviderSelectionActivity.this, android.R.layout.simple_list_item_1, providers));
    }
  };
}
