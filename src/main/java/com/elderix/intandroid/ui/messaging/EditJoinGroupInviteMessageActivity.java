/*
 * Lets the user review and edit an SMS invitation to join a group before it goes to the numbers
 * passed in the launching intent. onCreate reads the invitees, contact GID, group and remote names
 * and any attached text from the extras, and finishes at once if there are no invitees. It fills a
 * header from a server-configured message and an editable body from the invite SMS template,
 * adding the attached text when there is some. Done hands the edited text and the recipients to
 * ContactActions and finishes. Cancel only finishes.
 */
package com.elderix.intandroid.ui.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.amzlogin.AmazonLoginBaseActivity;

import java.util.ArrayList;

import unnamed.ContactActions;
import unnamed.ServerConfig;
import unnamed.StringUtils;
import unnamed.UserSettings;

public class EditJoinGroupInviteMessageActivity extends AmazonLoginBaseActivity {
    private String       remoteName;
    private String       groupName;
    /**
     * Package-private so SendInviteClickListener can read them when it sends.
     */
    ArrayList<String>    inviteSmsList          = null;
    String               contactGid             = null; 
    
    /**
     * Replaced by the "Text" extra whenever extras exist, so it can become null if that extra is
     * absent.
     */
    private String attachedText = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_invite_group_message);
        TextView topMessage = (TextView) this.findViewById(R.id.message_top);  
        final EditText inviteText = (EditText) this.findViewById(R.id.invite_group_message);
        Button done = (Button) this.findViewById(R.id.doneEdit);
        Button cancel = (Button) this.findViewById(R.id.cancel);
        
        
        Intent source = getIntent();
        // Without extras every field keeps its default, so inviteSmsList stays null and the check
        // below closes the screen.
        if (source != null && source.getExtras() != null) {
            inviteSmsList = source.getStringArrayListExtra("InviteSmsList");
            contactGid = source.getStringExtra("ContactGID");
            groupName = source.getStringExtra("GroupName");
            remoteName = source.getStringExtra("RemoteName");
            attachedText = source.getStringExtra("Text");
        }

        // finish() does not end onCreate, so it returns here: with no invitees there is nothing to
        // set up.
        if (inviteSmsList == null || inviteSmsList.size() <= 0) {
            Toast.makeText(this,"No invitees." , Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
        // The header depends on attached text. With Text "hello" the group-create message is used,
        // and with no text the group-add message. In both, {name} and {groupname} are filled from
        // the extras, so RemoteName and GroupName must be present, because String.replace throws
        // on a null replacement.
        if (!StringUtils.isEmpty(attachedText)) {
            topMessage.setText(ServerConfig.INSTANCE.getGroupCreateInviteMessage().replace("{name}", remoteName).replace("{groupname}", groupName));
        }
        else {
            topMessage.setText(ServerConfig.INSTANCE.getGroupAddInviteMessage().replace("{name}", remoteName).replace("{groupname}", groupName));     
        }
        
        StringBuffer sb = new StringBuffer();
        // {self_name} becomes the first and last name joined by one space.
        sb.append(ServerConfig.INSTANCE.getGroupInviteTemplateSms().replace("{self_name}", UserSettings.instance.getFirstName() + " " + UserSettings.instance.getLastName()));
        // With attached text "hi", the body becomes the filled template, a blank line, the marker
        // line, then "hi" on its own line.
        if (!StringUtils.isEmpty(attachedText)) {
            sb.append("\n");
            sb.append("\n");
            sb.append("==== attached text=====");
            sb.append("\n");
            sb.append(attachedText);
        }
        
        inviteText.setText(sb.toString());

        
        // The listener keeps the EditText so it sends whatever the field holds at click time,
        // including the user's edits.
        done.setOnClickListener(new SendInviteClickListener(this, inviteText));
    
        cancel.setOnClickListener(new CancelClickListener(this));
        
    }

    @Override
    protected final String getTitleText() {
        return "Invite message to join the group";
    }
    
    @Override
    protected void onDestroy() {
        // Sets NewMessageActivity.inviteRequestCode as the result code, whether done or cancel
        // closed the screen.
        setResult(NewMessageActivity.inviteRequestCode);
        super.onDestroy();
    };

    static final class SendInviteClickListener implements View.OnClickListener {
    	SendInviteClickListener(EditJoinGroupInviteMessageActivity view,EditText text)
    	{
    		this.activity = view;
    		this.inviteText = text;
    	}
        @Override
        public final void onClick(View view){
            final ContactActions actions = new ContactActions(activity, null);
            actions.recipients = activity.inviteSmsList;
            // The edited message text is placed in senderName as it stands.
            actions.senderName = inviteText.getText().toString();
            
            actions.sendSmsMessage(activity.contactGid);
            
            // Finishes as soon as sendSmsMessage returns; both buttons end the screen the same
            // way.
            activity.finish();
        }
    	private EditText inviteText;
    	private EditJoinGroupInviteMessageActivity activity;
    }

    static final class CancelClickListener implements View.OnClickListener {
    	CancelClickListener(EditJoinGroupInviteMessageActivity activity)
    	{
    		this.activity = activity;
    	}

        @Override
        public final void onClick(View v) {
            activity.finish();
        }
        
    	private EditJoinGroupInviteMessageActivity activity;
    }
}
