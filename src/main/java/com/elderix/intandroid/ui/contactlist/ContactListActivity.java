/*
 * Popup activity that shows the Contacts fragment for the invite type given in its launch intent.
 * Without an InviteType extra it finishes at once. If any group extra is present it builds the
 * group variant with all three group values. Otherwise it builds the plain list. Calling initViews
 * also finishes it.
 */
package com.elderix.intandroid.ui.contactlist;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.elderix.intandroid.R;
import com.elderix.intandroid.base.activity.ElderixFragmentActivity;

import unnamed.AppSettings;
import unnamed.InviteOptionFactory;
import unnamed.ActivityThemer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactListActivity extends ElderixFragmentActivity {
	private static final Logger log = LoggerFactory.getLogger(ContactListActivity.class);

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// InviteType is required and later turned into an option by InviteOptionFactory.
		String inviteType = intent.getStringExtra("InviteType");
		String groupGID = intent.getStringExtra("ContactGID");
		String groupName = intent.getStringExtra("GroupName");
		String groupAvatarPath = intent.getStringExtra("GroupAvatarPath");

		if (inviteType == null) {
			finish();
			return;
		}

		ActivityThemer.lockOrientation(this);
		if (AppSettings.isLargeLayout()) {
			// On large layouts a touch outside the popup window closes the activity.
			setFinishOnTouchOutside(true);
		}

		setContentView(R.layout.generic_popup_container);
		// On recreation the fragment manager restores the fragment added earlier, so adding
		// another would duplicate it.
		if (savedInstanceState != null) {
			return;
		}
		Fragment fragment;

		// All three null gives the plain list; if any one is set, the group variant gets all
		// three, and some of them may be null.
		if (groupName == null && groupGID == null && groupAvatarPath == null) {
			fragment = Contacts.newInstance(InviteOptionFactory.INSTANCE.fromName(inviteType));
			getFragmentManager().beginTransaction().add(R.id.fragment_placeholder, fragment).commit();
		} else {
			fragment = Contacts.newGroupInstance(
					InviteOptionFactory.INSTANCE.fromName(inviteType), groupGID, groupName, groupAvatarPath);
			getFragmentManager().beginTransaction().add(R.id.fragment_placeholder, fragment).commit();
		}
	}

	@Override
	public final void initViews() {
		// Calling initViews closes this activity instead of setting up views.
		finish();
	}
}
