/*
 * Composes a new message to one or more contacts picked into a comma-separated recipients field,
 * then opens a chat with them. The send button checks the input. A single recipient opens a chat
 * directly. Several recipients first create a group. If that group has external members, an invite
 * screen is opened, and the chat is opened only when that screen returns. Contacts reach the field
 * through bind, which adds to selectedContacts. A TextWatcher keeps the field and that list in
 * step: deleting inside a name drops the whole contact, and the text after the last comma is
 * broadcast as a search query.
 */
package com.elderix.intandroid.ui.messaging;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.amzlogin.AmazonLoginBaseActivity;
import com.elderix.intandroid.ui.contactlist.Contacts;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActivityThemer;
import unnamed.MessageUtils;
import unnamed.CallActionListener;
import unnamed.ContactAction;
import unnamed.ContactActions;
import unnamed.ContactBinder;
import unnamed.ContactBunch;
import unnamed.ContactManager;
import unnamed.ContactPoint;
import unnamed.MessageDispatcher;
import unnamed.GroupContact;
import unnamed.InviteOptionFactory;
import unnamed.NumberInfo;
import unnamed.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewMessageActivity extends AmazonLoginBaseActivity implements ContactBinder {

  static final Logger LOG = LoggerFactory.getLogger(NewMessageActivity.class);
  /**
   * Request code for the invite screen, matched in onActivityResult; it is a mutable static shared
   * by all instances.
   */
  public static int inviteRequestCode = 1998;

  /**
   * Shows each entry of selectedContacts as a display name followed by a comma, plus whatever is
   * being typed after the last comma.
   */
  EditText receiverNamesField;
  EditText messageTextField;
  private ImageButton sendButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_chat_window);

    receiverNamesField = (EditText) findViewById(R.id.receiver_names);
    sendButton = (ImageButton) findViewById(R.id.btnSend);
    messageTextField = (EditText) findViewById(R.id.msgText);

    sendButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        String recipients = receiverNamesField.getText().toString();
        if(StringUtils.isEmpty(recipients)) {
          Toast.makeText(NewMessageActivity.this, "Please enter contacts", Toast.LENGTH_SHORT).show();
        } else {
          // String.split drops trailing empty strings, so "Ann,Bob," gives two keys and a lone ","
          // gives zero, which is why the length is checked again.
          String[] keys = recipients.split(",");
          if(keys.length == 0) {
            Toast.makeText(NewMessageActivity.this, "Please enter contacts", Toast.LENGTH_SHORT).show();
          } else if(StringUtils.isEmpty(messageTextField.getText())) {
            Toast.makeText(NewMessageActivity.this, "Empty message", Toast.LENGTH_SHORT).show();
          } else {
            // If the single key matches no contact, nothing happens and the activity stays open.
            if(keys.length == 1) {
              ContactBunch contact = ContactManager.INSTANCE.findContactByKey(keys[0]);
              if(contact != null) {
                  final ContactActions contactActions = new ContactActions(ElderixTabsMain.getInstance(), contact );
                  contactActions.setSkipPicker(false);
                  contactActions.openChatWith(messageTextField.getText().toString());
                  NewMessageActivity.this.finish();
                }
            } else {
              CallActionListener listener = new CallActionListener() {
                @Override
                public void onEvent(final GroupContact group) {
                  dismissProgress();
                  List<ContactBunch> addedMembers = new ArrayList<ContactBunch>();
                  final StringBuffer remoteName = new StringBuffer();
                  // Kept so sendMessage can open the chat with this group, either right away or
                  // after the invite screen returns.
                  createdGroup = group;
                  boolean sendSmsToExternal = false;
                  // Only external-type members are collected, and their names are joined with ", "
                  // for the invite screen.
                  for(NumberInfo ni : group.getMembers()) {
                    if(ni.isExternalType()) {
                      sendSmsToExternal = true;
                      ContactBunch cb = ni.resolve();
                      addedMembers.add(cb);
                      remoteName.append(cb.getDisplayName()).append(", ");
                    }
                  }
                  if(sendSmsToExternal) {
                    String remoteNameStr = remoteName.toString();
                    // Trims the trailing separator, e.g. "Ann, Bob, " becomes "Ann, Bob".
                    if(remoteNameStr.length() > 2) {
                      remoteNameStr = remoteNameStr.substring(0, remoteNameStr.length()-2);
                    }
                    LOG.info("sending multi-invite to external members {}", remoteNameStr);
                    final String contactGId = group.getIdString();
                    final String groupName = group.getDisplayName();

                    Intent intent = new Intent(NewMessageActivity.this, EditJoinGroupInviteMessageActivity.class);
                    ArrayList<String> inviteSmsList = new ArrayList<String>();
                    // A member with no SMS contact point is left out of the list, and only the
                    // first point's number is used.
                    for(ContactBunch cb : addedMembers) {
                      List<ContactPoint> contactPoints = cb.getContactPoints(ContactAction.SMS);
                      if(contactPoints != null && contactPoints.size() > 0) {
                        inviteSmsList.add(MessageUtils.normalizeNumber(contactPoints.get(0).getPhoneNumber().getRawNumber()));
                      }
                    }
                    intent.putStringArrayListExtra("InviteSmsList", inviteSmsList);
                    intent.putExtra("RemoteName", remoteNameStr);
                    intent.putExtra("GroupName", groupName);
                    intent.putExtra("ContactGID", contactGId);
                    intent.putExtra("Text", messageTextField.getText().toString());
                    // The message is not sent here; onActivityResult calls sendMessage when this
                    // request returns.
                    startActivityForResult(intent, inviteRequestCode);
                  } else {
                    sendMessage();
                  }
                }

                @Override
                public void onDismiss() {
                  dismissProgress();
                  Toast.makeText(NewMessageActivity.this, "Failed to create group", Toast.LENGTH_SHORT).show();
                  NewMessageActivity.this.finish();
                }
              };
              // Keys that match no contact are skipped without notice, so the group can have fewer
              // members than names were entered.
              List<ContactBunch> externalList = new ArrayList<ContactBunch>();
              for(String key : keys) {
                ContactBunch contact = ContactManager.INSTANCE.findContactByKey(key);
                if (contact != null){ externalList.add(contact); }
              }
              final ContactActions contactActions = new ContactActions(NewMessageActivity.this, null);
              // The progress indicator is shown before the call, and both listener callbacks
              // dismiss it.
              showProgress();
              contactActions.createGroupWith(externalList, listener, null);
            }
          }
        }
      }
    });

      // Adds the contact search list to the placeholder below the fields.
      Contacts fragment = Contacts.newInstance(InviteOptionFactory.fromName("CONTACTS_SMS_SEARCH"));
      FragmentTransaction tran = getFragmentManager().beginTransaction();
      tran.add(R.id.fragment_placeholder, fragment);
      tran.commit();

    TextWatcher textWatcher = new TextWatcher() {

      // Set just before refreshReceiverField rewrites the text, so the next callback returns early
      // and the rewrite is not handled as a user deletion.
      private boolean suppressNextChange = false;

      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if(suppressNextChange) {
          suppressNextChange = false;
          return;
        }
        // Fewer characters after the change than before means a deletion. Only then is the name
        // under the cursor removed.
        if(i1 > i2) {
          int cursor = receiverNamesField.getSelectionStart();
          String s = receiverNamesField.getText().toString();
          char[] buf = s.toCharArray();
          // A cursor at the end is moved onto the last character so the forward scan starts inside
          // the text.
          if(cursor >= buf.length) {
            cursor = buf.length-1;
          }
          int i3=buf.length-1;
          int i4=cursor;
          for(i4=cursor; i4<buf.length; i4++) {
            if(buf[i4]==',') {
              break;
            }
          }
          // without a following comma the name ends before the last character
          if(i4 >= buf.length) {
            i4 = i3;
          }
          // The backward scan stops on the comma before the cursor, or ends at -1 so the name
          // starts at index 0.
          for(i3=cursor-1; i3>=0; i3--) {
            if(buf[i3]==',') {
              break;
            }
          }

          // Example: with "Ann,Bob," and the cursor at 8, the cursor becomes 7, i4=7 (the comma)
          // and i3=3, so "Bob" is taken and the first contact with that display name is removed.
          if(i4>i3+1) {
            String d = s.substring(i3+1, i4);
            for(ContactBunch cb : selectedContacts) {
              if(cb.getDisplayName().equals(d)) {
                selectedContacts.remove(cb);
                break;
              }
            }
          }
          // Rebuilding the field from selectedContacts removes a name whole, or restores it if it
          // matched no contact.
          suppressNextChange = true;
          refreshReceiverField();
        }
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if(suppressNextChange) {
          suppressNextChange = false;
          return;
        }
        // Only the text after the last comma is searched, e.g. "Ann,Bo" gives "Bo". When the sole
        // comma is at index 0, the whole text is used.
        int cursor = charSequence.toString().lastIndexOf(",");
        searchText = cursor>0?charSequence.subSequence(cursor+1, charSequence.length()).toString():charSequence.toString();
        // The query goes out asynchronously under key "q" as notification "ntf.dd.srch".
        String b = MessageDispatcher.instance.createBunchWith("q", searchText);
        MessageDispatcher.instance.notifyAsync(this, "ntf.dd.srch", b);
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    receiverNamesField.addTextChangedListener(textWatcher);
  }

  @Override
  protected final String getTitleText() {
    return "New Message";
  }

  String searchText = "";


  /**
   * Kept in the order contacts were bound. bind does not check for duplicates.
   */
  List<ContactBunch> selectedContacts = new ArrayList<ContactBunch>();
  GroupContact createdGroup = null;

  @Override
  public final void bind(ContactBunch bunch) {
    selectedContacts.add(bunch);
    refreshReceiverField();
    messageTextField.requestFocus();
  }

  /**
   * Each name is written with a trailing comma, so the split in the send handler drops the final
   * empty entry.
   */
  final void refreshReceiverField() {
    StringBuilder contacts = new StringBuilder();
    for(ContactBunch cb : selectedContacts) {
      contacts.append(new String(cb.getDisplayName() + ","));
    }
    String s = contacts.toString();
    receiverNamesField.setText(s);
  }

  /**
   * Any result code for the invite request sends the message, including a cancelled one.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode == inviteRequestCode) {
      sendMessage();
    }
  }

  /**
   * The picker is skipped because the group is already chosen, unlike the single-recipient path,
   * which passes false.
   */
  final void sendMessage() {
    final ContactActions contactActions = new ContactActions(ElderixTabsMain.getInstance(), createdGroup);
    contactActions.setSkipPicker(true);
    contactActions.openChatWith(messageTextField.getText().toString());
    NewMessageActivity.this.finish();
  }
}
