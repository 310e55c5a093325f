package com.elderix.intandroid.ui.messaging;

import android.view.View;
import android.widget.EditText;

import unnamed.ContactActions;

/**
 * Sends the edited text to all invitees, then closes the editor.
 */
final class EditJoinGroupInviteMessageActivity$1 implements View.OnClickListener {
	EditJoinGroupInviteMessageActivity$1(EditJoinGroupInviteMessageActivity view,EditText text)
	{
		this.activity = view;
		this.inviteText = text;
	}
    @Override
    public final void onClick(View view){
        final ContactActions actions = new ContactActions(activity, null);
        actions.recipients = activity.inviteSmsList;
        // The edited message body goes into senderName; this is the only text passed on to
        // sendSmsMessage.
        actions.senderName = inviteText.getText().toString();
        
        actions.sendSmsMessage(activity.contactGid);
        
        activity.finish();
    }
	private EditText inviteText;
	private EditJoinGroupInviteMessageActivity activity;
}
