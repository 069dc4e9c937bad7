/*
 * Keeps the recipient list and the recipients text field in step. Each edit of the field is parsed
 * again by afterTextChanged into mRecipients, reusing known recipient objects whose addresses
 * match, and the new list goes to the RecipientTextChangeListener. Calls that set recipients
 * directly rewrite the field, so they pass through the same parse. The Contacts popup lists view
 * and add items for each recipient and hands the choice to the host activity, which must implement
 * IMChooserParent.
 */
package com.cysadex.im.frontend;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.cp.centraloffice.R;

import java.util.ArrayList;

/**
 * The recipients part of the new IM/SMS message screen: addresses and numbers typed into one
 * field, separated by commas or semicolons, plus the recipients handed in. The Contacts button
 * offers to view or add each recipient through the IMChooserParent activity.
 */
public class IMNewMsgFragment extends Fragment implements TextWatcher
{
  private EditText mRecipientText;
  private ArrayList<IMRecipient> mRecipients = new ArrayList<IMRecipient>();
  private RecipientTextChangeListener mListener;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View root = inflater.inflate(R.layout.im_new_msg, container, false);
    mRecipientText = (EditText) root.findViewById(R.id.im_recipients);
    mRecipientText.addTextChangedListener(this);
    root.findViewById(R.id.im_recipient_contacts).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        showContactsMenu(v);
      }
    });
    return root;
  }

  private void showContactsMenu(View anchor)
  {
    final IMChooserParent parent = (IMChooserParent) getActivity();
    final CommPortalPhoneNumberUtil formatter = CommPortalPhoneNumberUtil.getInstance(getActivity());
    PopupMenu popup = new PopupMenu(getActivity(), anchor);
    final Menu menu = popup.getMenu();
    for (int i = 0; i < mRecipients.size(); i++)
    {
      String name = mRecipients.get(i).getNameForDisplay(formatter);
      // Each recipient i gets two items: id 2*i to view and 2*i+1 to add, so the click handler
      // gets both the index and the action from the id alone.
      menu.add(Menu.NONE, 2 * i, Menu.NONE, getString(R.string.im_view_contact, name));
      menu.add(Menu.NONE, 2 * i + 1, Menu.NONE, getString(R.string.im_add_contact, name));
    }
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
    {
      @Override
      public boolean onMenuItemClick(MenuItem item)
      {
        // Example: id 5 gives index 5 / 2 = 2 and 5 % 2 = 1, the add item of the third recipient.
        // The index is looked up in mRecipients as it is at click time.
        IMRecipient recipient = mRecipients.get(item.getItemId() / 2);
        if (item.getItemId() % 2 == 0)
        {
          parent.onViewContactPressed(recipient);
        }
        else
        {
          parent.onAddContactPressed(recipient.getAddress());
        }
        return true;
      }
    });
    popup.show();
  }

  public void setRecipientTextChangeListener(RecipientTextChangeListener listener)
  {
    mListener = listener;
    // Reports the current list at once, so the listener starts in step with the field before any
    // edit.
    listener.onRecipientsChanged(mRecipients);
  }

  public void clearAddresses()
  {
    // Setting the text fires afterTextChanged, which reports an empty list.
    mRecipientText.setText("");
  }

  public void useThisImAddress(String imAddress)
  {
    ArrayList<IMRecipient> recipients = new ArrayList<IMRecipient>(mRecipients);
    recipients.add(IMRecipient.fromAddress(imAddress));
    useTheseRecipients(recipients);
  }

  public void useTheseRecipients(ArrayList<IMRecipient> recipients)
  {
    // mRecipients is set before the text so that the afterTextChanged fired by setText finds these
    // objects as known and keeps their names; the text is each address joined by ", ".
    mRecipients = recipients;
    mRecipientText.setText(TextUtils.join(", ", recipients));
  }

  /**
   * Rewrites the field as the recipients it names.
   *
   * @return false, with an error on the field, if a part names neither an IM address nor a number
   */
  public boolean tidyContactsWhenSendPressed()
  {
    for (IMRecipient recipient : mRecipients)
    {
      String address = recipient.getAddress();
      // A part passes if it has an '@' or any digit: "bob" fails, "bob1" and "bob@x" pass.
      if (!address.contains("@") && !address.matches(".*[0-9].*"))
      {
        mRecipientText.setError(getString(R.string.im_recipient_not_valid, address));
        return false;
      }
    }
    useTheseRecipients(mRecipients);
    return true;
  }

  @Override
  public void afterTextChanged(Editable s)
  {
    // Parts already known (picked or handed in) keep their name and contact.
    ArrayList<IMRecipient> recipients = new ArrayList<IMRecipient>();
    for (String part : s.toString().split("[,;]"))
    {
      String address = part.trim();
      if (address.isEmpty())
      {
        continue;
      }
      IMRecipient recipient = IMRecipient.fromAddress(address);
      // There is no break, so if several known recipients share the address, the last one wins.
      for (IMRecipient known : mRecipients)
      {
        if (known.getAddress().equals(address))
        {
          recipient = known;
        }
      }
      recipients.add(recipient);
    }
    mRecipients = recipients;
    if (mListener != null)
    {
      mListener.onRecipientsChanged(recipients);
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
  }
}
