/*
 * Recent-calls list fragment whose options menu holds two items: clear call history and open
 * voicemail. Both check that the XMPP service is absent or active. If not, they show a no-network
 * alert instead. Clearing empties the local CallHistory and, on a background thread, the server
 * call log of the SIP account. onPrepareOptionsMenu enables the clear item only when there are
 * calls, and it sets the voicemail badge to the unread count. The listener that rebuilds the menu
 * on notifications is unregistered in onStop.
 */
package com.elderix.intandroid.ui.recents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.voicemail.VoicemailActivity;

import unnamed.AccountSession;
import unnamed.ActivityThemer;
import unnamed.MessageUtils;
import unnamed.AppSettings;
import unnamed.BadgeDrawable;
import unnamed.EventListener2;
import unnamed.CallHistory;
import unnamed.CallLogManager;
import unnamed.ContactFilter;
import unnamed.DialogBuilders;
import unnamed.MessageDispatcher;
import unnamed.Filter;
import unnamed.Flags;
import unnamed.KeyValueMap;
import unnamed.Conversation;
import unnamed.RecentsFragment;

public class Calls extends RecentsFragment {
	/**
	 * Stays null unless the voicemail item was added, and onPrepareOptionsMenu checks for that.
	 */
	private BadgeDrawable badgeDrawable;
	/**
	 * Any notification calls invalidateOptionsMenu so onPrepareOptionsMenu refreshes the enabled
	 * state and badge. It is skipped once the fragment is detached.
	 */
	private final EventListener2 bunchListener = new EventListener2() {
		@Override
		public void onNotify(KeyValueMap bunch, String name) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.invalidateOptionsMenu();
			}
		}
	};

	@Override
	protected final Filter<Conversation> createItemSource() {
		return new ContactFilter();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		// Theme menu items are handled first, so only other items reach the switch.
		if (!ActivityThemer.handleMenuItem(item, getActivity())) {
			XmppService service = ElderixApplication.getXmppService();
			switch (item.getItemId()) {
				case 41: {
					// delete
					if (service == null || service.isUniverseActive()) {
						AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(getActivity());
						builder.setTitle("Delete Call History");
						builder.setMessage("Are you sure you want to clear call history from the app?");
						builder.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Deferral is on while the local history is cleared and
										// off again afterwards.
										adapter.setDeferNotifications(true);
										CallHistory.INSTANCE.clearCalls();
										// The server-side clear runs on its own thread, so the
										// dialog returns before it ends.
										clearCallLog();
										adapter.setDeferNotifications(false);
									}
								});
						builder.setNegativeButton(android.R.string.no, null);
						builder.show();
					} else {
						// The shared alert text has a "{what}" placeholder that each action fills
						// in.
						String message = getResources().getString(R.string.no_network_alert_text)
								.replace("{what}", "Can't clear history");
						AlertDialog.Builder builder = new AlertDialog.Builder(ElderixTabsMain.getInstance());
						builder.setMessage(message)
								.setTitle(R.string.no_network_alert_title).setCancelable(true);
						builder.setPositiveButton(R.string.ok, null);
						AlertDialog alert = builder.create();
						alert.show();
					}
					break;
				}
				case 44:
					// Without a service the item does nothing, yet it still counts as handled.
					if (ElderixApplication.getXmppService() != null) {
						if (service == null || service.isUniverseActive()) {
							// On large layouts voicemail is a tab, so the tab is selected instead
							// of starting an activity.
							if (!AppSettings.isLargeLayout()) {
								getActivity().startActivity(new Intent(getActivity(), VoicemailActivity.class));
							} else {
								ElderixTabsMain.getInstance().selectTab(
										Flags.voicemailTab());
							}
						} else {
							String message = getResources()
									.getString(R.string.no_network_alert_text)
									.replace("{what}", "Can't open voicemail");
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ElderixTabsMain.getInstance());
							builder.setMessage(message)
									.setTitle(R.string.no_network_alert_title).setCancelable(true);
							builder.setPositiveButton(R.string.ok, null);
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
					break;
				default:
					handled = super.onOptionsItemSelected(item);
					break;
			}
		}
		return handled;
	}

	@Override
	protected final void addMenuItems(Menu menu) {
		// Only the order of the two items differs between layouts.
		if (AppSettings.isLargeLayout()) {
			addVoicemailMenuItem(menu);
			addClearHistoryMenuItem(menu);
		} else {
			addClearHistoryMenuItem(menu);
			addVoicemailMenuItem(menu);
		}
	}

	private void addVoicemailMenuItem(Menu menu) {
		boolean showVoicemail = AppSettings.isCallScreenSupported();
		XmppService service = ElderixApplication.getXmppService();
		if (service == null) {
			return;
		}
		// From here the item shows for a new TKTN account or, in the loop below, for any enabled
		// Google account that has a GV phone.
		showVoicemail = AppSettings.instance.isNewTktnAccount();
		// Voicemail is shown for new accounts, or when any Google account has Google Voice enabled
		// with a phone.
		for (AccountSession world : service.getGoogleWorlds()) {
			if (world.login.getCredentials().enabled && world.login.getCredentials().hasGvPhone()) {
				showVoicemail = true;
				break;
			}
		}

		if (showVoicemail) {
			// Id 44 must match the voicemail case in onOptionsItemSelected.
			MenuItem voicemailMenu = menu.add(0, 44, 0, "Voicemail");
			badgeDrawable = new BadgeDrawable(getResources(), R.drawable.actionbar_voicemail);
			voicemailMenu.setIcon(badgeDrawable);
			voicemailMenu.setShowAsAction(MessageUtils.showAsActionFlags());
		}
	}

	private static void addClearHistoryMenuItem(final Menu menu) {
		// Id 41 must match the delete case and the lookup in onPrepareOptionsMenu.
		MenuItem deleteMenu = menu.add(0, 41, 0, "Clear Call History");
		deleteMenu.setIcon(R.drawable.actionbar_discard_sel);
		deleteMenu.setShowAsAction(MessageUtils.showAsActionFlags());
	}

	public static void clearCallLog() {
		new Thread(new Runnable() {
			public void run() {
				// The server log is cleared only for a new TKTN account that has a SIP session
				// whose host holds a CallLogManager; in any other case the thread does nothing.
				if (AppSettings.instance.isNewTktnAccount()) {
					CallLogManager callLogManager = null;
					XmppService service = ElderixApplication.getXmppService();
					if (service != null) {
						AccountSession session = service.getSipWorld();
						if (session != null) {
							callLogManager = session.host
									.findChild(CallLogManager.class);
						}
					}
					if (callLogManager != null) {
						callLogManager.deleteAllCalls();
					}
				}
			}
		}).start();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Only the clear item is looked up, since the voicemail item may be absent.
		if (menu.findItem(41) != null) {
			menu.findItem(41).setEnabled(CallHistory.INSTANCE.hasCalls());
		}
		if (badgeDrawable != null) {
			// The badge level is the number of unread voicemails in CallHistory.
			badgeDrawable.setBadgeLevel(CallHistory.INSTANCE.getUnreadVoicemails());
		}
		ActivityThemer.addOptionsMenu(menu);
	}

	@Override
	public final String getTitle() {
		return "Recent Calls";
	}

	@Override
	protected final void disablePullToRefresh() {
		pullToRefreshList.setMode(Mode.DISABLED);
	}

	@Override
	protected final String getEmptyText() {
		return "No recent calls";
	}

	@Override
	protected final int getEmptyImageResId() {
		return R.drawable.no_calls_gong;
	}

	@Override
	protected final String getTitle2() {
		return "Recent Calls";
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		// Unregistered before stopping so notifications no longer reach this fragment's menu.
		MessageDispatcher.instance.unregisterAll(bunchListener);
		super.onStop();
	}
}
