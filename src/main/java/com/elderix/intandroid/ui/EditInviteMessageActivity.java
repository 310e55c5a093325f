/*
 * Lets the user edit an SMS invite before it goes to a list of recipients passed in by the
 * starting intent. onCreate reads the "InviteSmsList" extra and fills the editor with the
 * server-provided invite template after its placeholders are substituted. It then wires the done
 * button to hand the recipients and the edited text to ContactActions for sending. Cancel and done
 * both close the screen.
 */
package com.elderix.intandroid.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.amzlogin.AmazonLoginBaseActivity;

import java.util.ArrayList;

import unnamed.ContactActions;
import unnamed.ServerConfig;
import unnamed.UserSettings;

public class EditInviteMessageActivity extends AmazonLoginBaseActivity {

    /**
     * Recipients taken from the intent; stays null when the intent or its extras are absent, and
     * the click handler reads it later.
     */
    ArrayList<String> inviteeList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_inivite_message);

        final EditText text = (EditText) findViewById(R.id.invite_message);
        Button button = (Button) findViewById(R.id.doneEdit);

        showCloseButton("Cancel", new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });

        Intent i = getIntent();
        if (i != null) {
            if (i.getExtras() != null) {
                inviteeList = i.getStringArrayListExtra("InviteSmsList");
            }
        }

        // A missing or empty list shows a toast and asks the activity to close.
        if (inviteeList == null || inviteeList.size() <= 0) {
            Toast.makeText(this, "No invitees.", Toast.LENGTH_LONG).show();
            finish();
        }

        String suggestedText = ServerConfig.INSTANCE.getInviteTemplateSms();
        // The template placeholders are replaced literally; " {name}" takes its leading space along
        // so "Hi {name}," becomes "Hi," for any number of invitees.
        text.setText(suggestedText
                .replace(" {name}", "")
                .replace("{device}", "Android")
                .replace("{self_name}", UserSettings.instance.getFirstName() + " " + UserSettings.instance.getLastName())
        );

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The edited text is stored in the senderName field while sendSmsMessage receives
                // a null argument; the String cast picks that overload of the call.
                ContactActions contactActions = new ContactActions(EditInviteMessageActivity.this, null);
                contactActions.recipients = inviteeList;
                contactActions.senderName =  text.getText().toString();
                contactActions.sendSmsMessage((String)null);
                finish();
            }
        });
    }

    @Override
    protected final String getTitleText() {
        return "Invite Message";
    }
}
