package com.elderix.intandroid.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.elderix.intandroid.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.Account2;
import unnamed.AccountManager2;
import unnamed.AppSettings;
import unnamed.DialogBuilders;
import unnamed.ListItem;
import unnamed.NotificationItem;
import unnamed.NotificationType;
import unnamed.NotificationsAndSoundsAdapter;
import unnamed.RingtoneType;
import unnamed.Ringtones;

/**
 * Settings screen for the ringtone and message tones, call forking, the ongoing notification and
 * each account's message sound and notification. Short rows open the ringtone picker, Integer
 * and NotificationItem rows are checkboxes handled by toggleSetting.
 */
public class NotificationsAndSounds extends SettingsBase implements AdapterView.OnItemClickListener {

	private final List<Object> items = new ArrayList<Object>();
	NotificationsAndSoundsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.notifications_and_sounds);

		items.clear();
		items.add((short) -3);
		items.add((short) -1);
		items.add((short) -2);
		items.add(1);
		items.add(2);
		// The row index is the account's place in the registry, which toggleSetting reads back.
		List<Account2> accounts = AccountManager2.INSTANCE.getAccounts();
		items.add(new ListItem(getString(R.string.notification_sound_accounts)));
		for (int i = 0; i < accounts.size(); i++)
			items.add(new NotificationItem(accounts.get(i), i, NotificationType.Sound));
		items.add(new ListItem(getString(R.string.notification_visual_accounts)));
		for (int i = 0; i < accounts.size(); i++)
			items.add(new NotificationItem(accounts.get(i), i, NotificationType.Visual));

		adapter = new NotificationsAndSoundsAdapter(this, items);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);
	}

	/**
	 * Flips the setting the checkbox tag names: 1 call forking, 2 the ongoing notification (turning
	 * it off is confirmed first), 11000 + i and 10000 + i the sound and notification of account i.
	 */
	public final void toggleSetting(CheckBox checkBox) {
		AppSettings settings = AppSettings.instance;
		int tag = (Integer) checkBox.getTag();
		if (tag == 1) {
			settings.setCallFork(!settings.isCallFork());
		} else if (tag == 2) {
			if (settings.isForegroundService()) {
				DialogBuilders.createDialogBuilder(this).setMessage(R.string.notification_ongoing_off)
						.setPositiveButton(R.string.ok, new NotificationsAndSounds$3())
						.setNegativeButton(R.string.cancel, new NotificationsAndSounds$2(this)).show();
			} else {
				settings.setForegroundService(true);
			}
		} else {
			Account2 account = AccountManager2.INSTANCE.getAccounts().get(tag % 1000);
			if (tag >= 11000)
				account.setNotificationSoundEnabled(!account.isNotificationSoundEnabled());
			else
				account.setNotificationEnabled(!account.isNotificationEnabled());
			AccountManager2.INSTANCE.save();
		}
	}

	/**
	 * A Short row opens the picker for its tone (-1 incoming, -2 outgoing message, -3 call); the
	 * pick is stored by NotificationsAndSounds$1.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = getListAdapter().getItem(position);
		if (item.getClass() == Short.class) {
			short code = (Short) item;
			RingtoneType type = code == -1 ? RingtoneType.NotificationIn : code == -2 ? RingtoneType.NotificationOut : RingtoneType.CallRingtone;
			Uri current = Ringtones.INSTANCE.resolveRingtone(type);
			RingtoneSettings.pickListener = new NotificationsAndSounds$1(this, type);
			Intent intent = new Intent(this, RingtoneSettings.class);
			intent.putExtra("c-r", current == null ? null : current.toString());
			intent.putExtra("per-c", false);
			intent.putExtra("ringtone-type", type.ordinal());
			startActivity(intent);
		}
	}
}
