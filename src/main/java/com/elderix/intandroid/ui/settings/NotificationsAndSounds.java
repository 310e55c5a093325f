package com.elderix.intandroid.ui.settings;

import android.content.DialogInterface;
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
import unnamed.ResultHandler;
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
						.setPositiveButton(R.string.ok, new ForegroundServiceOffListener())
						.setNegativeButton(R.string.cancel, new DismissRefreshListener(this)).show();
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
	 * pick is stored by CustomRingtoneHandler.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = getListAdapter().getItem(position);
		if (item.getClass() == Short.class) {
			short code = (Short) item;
			RingtoneType type = code == -1 ? RingtoneType.NotificationIn : code == -2 ? RingtoneType.NotificationOut : RingtoneType.CallRingtone;
			Uri current = Ringtones.INSTANCE.resolveRingtone(type);
			RingtoneSettings.pickListener = new CustomRingtoneHandler(this, type);
			Intent intent = new Intent(this, RingtoneSettings.class);
			intent.putExtra("c-r", current == null ? null : current.toString());
			intent.putExtra("per-c", false);
			intent.putExtra("ringtone-type", type.ordinal());
			startActivity(intent);
		}
	}

	/**
	 * Callback that stores the chosen custom ringtone for one type, then refreshes the owning screen.
	 */
	static final class CustomRingtoneHandler implements ResultHandler {
	    private NotificationsAndSounds owner;
	    private RingtoneType ringtoneType;


	    CustomRingtoneHandler(NotificationsAndSounds sounds, RingtoneType type) {
	        this.owner = sounds;
	        this.ringtoneType = type;
	    }


	    @Override
	    public final void accept(Object obj) {
					// The result must be a String or the cast throws.
					String result = (String) obj;
					Ringtones.setCustomRingtone(result, ringtoneType);
					owner.adapter.notifyDataSetChanged();
	    }
	}

	/**
	 * Dialog listener that closes the dialog and refreshes the owner's list.
	 */
	static final class DismissRefreshListener implements DialogInterface.OnClickListener {
	    private NotificationsAndSounds owner;

	    DismissRefreshListener(NotificationsAndSounds settings) {
	        this.owner = settings;
	    }

			@Override
			public final void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					owner.adapter.notifyDataSetChanged();
	    }
	}

	/**
	 * Dialog listener that turns the foreground service setting off and closes the dialog.
	 */
	static final class ForegroundServiceOffListener implements DialogInterface.OnClickListener {
	    @Override
	    public final void onClick(DialogInterface dialog, int which) {
	        AppSettings.instance.setForegroundService(false);
	        dialog.dismiss();
	    }
	}
}
