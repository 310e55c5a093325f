package com.elderix.intandroid.ui.launcher;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.Loading;
import com.elderix.intandroid.base.activity.ElderixActivity;

/**
 * Opens a chat from outside the main tabs: a message notification (extras ContactID, FromJid,
 * ActiveUsername, select.to), handed on to the tabs as they are, or the app's profile row in a
 * phone contact, whose number goes to the tabs as sms:number. Without the XMPP service it opens
 * Loading instead, which goes on to the tabs.
 */
public class ChatLauncher extends ElderixActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ElderixApplication.getXmppService() == null) {
			startActivity(new Intent(this, Loading.class));
		} else {
			Intent intent = ElderixApplication.tabsIntent(this);
			intent.putExtras(getIntent());
			Uri row = getIntent().getData();
			if (row != null) {
				Cursor c = getContentResolver().query(row, new String[] { ContactsContract.Data.DATA1 }, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						intent.setData(Uri.fromParts("sms", c.getString(0), null));
					}
					c.close();
				}
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}
}
