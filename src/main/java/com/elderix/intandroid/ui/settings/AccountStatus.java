/*
 * Settings screen for one stored account, picked by the "account_num" intent extra, that lists
 * rows matching the account type and acts on taps. onCreate looks up the account and then builds
 * the list at once, or waits until the service-bound notification arrives. populateList finds the
 * matching session, fills items and installs the adapter and click listener. onItemClick
 * dispatches on the exact class of the tapped row. The static helpers and public toggles take this
 * screen and change the account, save it through AccountManager2 and push changes to the
 * connection in the background. serviceAccount, world, worldIndex and adapter are only set by
 * populateList, so those callers must run after it.
 */
package com.elderix.intandroid.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.login.NewAccount;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountManager2;
import unnamed.AccountSession;
import unnamed.AccountStatusAdapter;
import unnamed.Account2;
import unnamed.AccountType;
import unnamed.AppUtils;
import unnamed.AutoForwardingItem;
import unnamed.BunchListener;
import unnamed.EventListener2;
import unnamed.CallSetupItem;
import unnamed.ConnectionEvent;
import unnamed.ConnectionHolder;
import unnamed.CreditsItem;
import unnamed.DefaultAccountItem;
import unnamed.DialogBuilders;
import unnamed.EmptyHolder;
import unnamed.MessageDispatcher;
import unnamed.FacebookManager;
import unnamed.ForwardingItem;
import unnamed.FriendInviteItem;
import unnamed.KeyValueMap;
import unnamed.ListItem;
import unnamed.MessageItem;
import unnamed.NotificationItem2;
import unnamed.NameFormatter;
import unnamed.PlainTextItem;
import unnamed.PremiumState;
import unnamed.PresenceFeature;
import unnamed.PresenceMode;
import unnamed.ResultHandler;
import unnamed.SmsCheckItem;
import unnamed.StartMode;
import unnamed.StringUtils;
import unnamed.TextItem;
import unnamed.UiThreads;
import unnamed.VoiceSettings;
import unnamed.VoicemailSettings;
import unnamed.WhileAwayItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountStatus extends SettingsBase implements AdapterView.OnItemClickListener {
    private static final Logger log = LoggerFactory.getLogger(AccountStatus.class);

    /**
     * These values are handed to ForwardingItem rows and matched by toggleForwardingOption; FW_OFF
     * matches neither branch there.
     */
    private static final int FW_IN_NETWORK = 0;

    private static final int FW_OUT_NETWORK = 1;

    private static final int FW_OFF = -1;

    private Account2 account;

    private AccountSession serviceAccount;

    ConnectionHolder world;

    private int worldIndex;

    /**
     * Holds mixed row models, item objects and PresenceMode values, in the order populateList adds
     * them; the adapter reads this same list, and onDestroy scans it for VoicemailSettings.
     */
    private final List<Object> items = new ArrayList<Object>();

    /**
     * Covers the case where the service was not available in onCreate: the list is built when the
     * bound key arrives, and other keys are ignored.
     */
    private final EventListener2 universeListener = new EventListener2() {
        @Override
        public void onNotify(final KeyValueMap params, final String key) {
            if (key.equals("com.elderix.intandroid.ElderixApplication.UNIVERSE_BOUND")) {
                populateList(ElderixApplication.getXmppService());
            }
        }
    };

    AccountStatusAdapter adapter;

    /**
     * Connection events may arrive off the UI thread, so the refresh is posted to the UI thread; a
     * failing refresh is logged with the host instead of being thrown.
     */
    private final BunchListener<VoiceSettings> accountListener = new BunchListener<VoiceSettings>() {
        @Override
        public void onEvent(final String host, final ConnectionEvent cev) {
            UiThreads.instance.runOnUi(new Runnable(){
                @Override
                public void run() {
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (final Exception e) {
                        log.error("account status on {}", host, e);
                    }
                }}, true);
        }
    };

    /**
     * These static accessors give ForwardingUpdater and other same-package code the account,
     * logger, listener and phone labels of a given screen.
     */
    public static Account2 getAccount(final AccountStatus status) {
        return status.account;
    }

    /**
     * Flips the forwarding flag selected by option and saves. Only a switch to enabled restarts
     * the connections in the background and closes the screen; switching off just saves. Any
     * option other than FW_IN_NETWORK or FW_OUT_NETWORK, such as FW_OFF (-1), returns before
     * saving.
     */
    public static void toggleForwardingOption(final AccountStatus status, final int option) {
        boolean enable = true;
        if (option == FW_IN_NETWORK) {
            if (status.account.isForwardInNetwork()) {
                enable = false;
            }
            status.account.setForwardInNetwork(enable);
        } else {
            if (option != FW_OUT_NETWORK) {
                return;
            }
            if (status.account.isForwardOutNetwork()) {
                enable = false;
            }
            status.account.setForwardOutNetwork(enable);
        }
        AccountManager2.INSTANCE.save();
        if (enable) {
            UiThreads.instance.executeInBackground(new Runnable() {
                @Override
                public void run() {
                    ElderixApplication.getXmppService().startWorldsAsync();
                }
            });
            status.finish();
        }
    }

    /**
     * Only a real change is saved and sent to the presence feature on a background task; the views
     * are invalidated in both cases, so the checked row follows the stored mode.
     */
    public static void changePresence(final AccountStatus status, final PresenceMode mode) {
        if (status.account.getPresence() != mode) {
            status.account.setPresence(mode);
            AccountManager2.INSTANCE.save();
            final PresenceFeature feature = status.world.getFeature(PresenceFeature.class);
            new AsyncTask<PresenceFeature, Void, Void>() {
                @Override
                protected Void doInBackground(final PresenceFeature... params) {
                    params[0].setDesiredStatus(mode);
                    return null;
                }
            }.execute(feature);
        }
        status.getListView().invalidateViews();
    }

    /**
     * enable is the inverse of the stored flag. Turning forwarding on requires premium. Without
     * it, a dialog offers the purchase screen, and Cancel puts the box back to the stored value.
     */
    public static void toggleDynamicForwarding(final AccountStatus status, final CheckBox box) {
        final boolean enable = !status.account.isForwarding();
        if (enable && !PremiumState.instance.isPremium()) {
            final AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(status);
            builder.setTitle(R.string.premium);
            builder.setMessage(status.getString(R.string.dynamic_forwarding_control_expl) + "\n\n"
                    + status.getString(R.string.premium_required));
            builder.setPositiveButton(R.string.premium_get, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    final Intent intent = AppUtils.createIapIntent(status, StartMode.Fnct);
                    status.startActivity(intent);
                    status.finish();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    box.setChecked(status.account.isForwarding());
                }
            });
            builder.show();
        } else {
            // phones and phoneList are read before any dialog opens. buildPhoneList keeps the
            // order of getAvailableFwdPhones, so chooser index i maps to phones[i].
            final ForwardingUpdater updater = new ForwardingUpdater(status, enable);
            final String[] phones = status.account.getCredentials().getAvailableFwdPhones();
            final List<String> phoneList = status.buildPhoneList();
            // Turning off needs no phone, so the updater runs at once with phoneNumber still null.
            if (!enable) {
                updater.run();
            } else {
                final AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(status);
                builder.setTitle(R.string.dynamic_forwarding_control);
                builder.setMessage(R.string.dynamic_forwarding_control_expl);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // With several phones the user picks one from the formatted labels. With
                        // exactly one, that phone is used directly. With none, OK changes nothing.
                        if (phones.length > 1) {
                            final AlertDialog.Builder chooser = DialogBuilders.createDialogBuilder(status);
                            chooser.setTitle(R.string.autofix_whichphone);
                            final List<CharSequence> labels = new ArrayList<CharSequence>(phoneList.size());
                            for (final String s : phoneList) {
                                labels.add(s);
                            }
                            chooser.setItems(labels.toArray(new CharSequence[labels.size()]),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface choice, final int index) {
                                            choice.dismiss();
                                            updater.phoneNumber = phones[index];
                                            updater.run();
                                        }
                                    });
                            chooser.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface choice) {
                                    // Backing out of the chooser resets the box to the stored
                                    // state, as the Cancel buttons do.
                                    box.setChecked(status.account.isForwarding());
                                }
                            });
                            chooser.create().show();
                        } else if (phones.length == 1) {
                            updater.phoneNumber = phones[0];
                            updater.run();
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        box.setChecked(status.account.isForwarding());
                    }
                });
                builder.show();
            }
        }
    }

    public static Logger getLog() {
        return log;
    }

    public static BunchListener<VoiceSettings> getAccountListener(final AccountStatus status) {
        return status.accountListener;
    }

    public static List<String> getPhoneList(final AccountStatus status) {
        return status.buildPhoneList();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is an index into AccountManager2's account list and defaults to 0 when the extra is
        // missing; populateList reads the same extra again only for its error message.
        final int i = getIntent().getIntExtra("account_num", 0);
        account = (Account2) AccountManager2.INSTANCE.getAccounts().get(i);

        final XmppService service = ElderixApplication.getXmppService();
        // When the service is not up yet, populateList is deferred to universeListener; onDestroy
        // unregisters that listener.
        if (service != null) populateList(service);
        else MessageDispatcher.instance.register(universeListener, "com.elderix.intandroid.ElderixApplication.UNIVERSE_BOUND", null);
    }

    /**
     * Rows are appended to items, which starts empty.
     */
    final void populateList(final XmppService service) {
        serviceAccount = service.getWorldFor(account);
        // With no session for the account, it throws rather than showing an empty list.
        if (serviceAccount == null) {
            final int i = getIntent().getIntExtra("account_num", 0);
            throw new IllegalArgumentException("Cannot find world by account, avvount num=" + i);
        }
        // world is used later for the presence feature and the connection config.
        world = (ConnectionHolder) serviceAccount.host;
        // worldIndex is passed to NewAccount as "world_index" when a Google account is changed.
        worldIndex = service.indexOfWorld(serviceAccount);

        final AccountType type = account.getType();
        // Any type other than the three handled leaves the title null.
        String title = null;
        switch (type) {
            case Google:
                title = "Google: " + account.getKey();
                break;
            case Facebook:
                title = "Facebook: " + account.getKey();
                break;
            case SipElderix:
                title = account.getUsername();
                break;
        }
        setTitle(title);

        switch (type) {
            case Google:
                items.add(new VoicemailSettings(this, account.getCredentials()));
                // The default-account and nickname (EmptyHolder) rows appear only when
                // hasMultipleGoogleWorlds returns true.
                if (ElderixApplication.getXmppService().hasMultipleGoogleWorlds()) {
                    items.add(new DefaultAccountItem((byte) 0));
                    items.add(new EmptyHolder((byte) 0));
                }
                final String[] phones = account.getCredentials().getAvailableFwdPhones();
                // Forwarding rows need at least one forward phone. The three per-mode rows are
                // added only while forwarding is on, and ForwardingUpdater closes the screen after
                // that flag changes.
                if (phones != null && phones.length > 0) {
                    items.add(new AutoForwardingItem((byte) 0));
                    if (account.isForwarding()) {
                        items.add(new ForwardingItem(FW_IN_NETWORK));
                        items.add(new ForwardingItem(FW_OUT_NETWORK));
                        items.add(new ForwardingItem(FW_OFF));
                    }
                }
                // onItemClick tells these rows apart by class: TextItem changes the account, and
                // PlainTextItem removes it after confirmation.
                items.add(new TextItem("Change Account"));
                items.add(new PlainTextItem("Remove Account"));
                items.add(new ListItem("Status"));
                items.add(new MessageItem());

                break;
            case Facebook:
                // The "Log Out" row is a PlainTextItem, so it goes through the same remove-account
                // confirmation.
                items.add(new PlainTextItem("Log Out"));
                items.add(new ListItem("Status"));
                break;
            case SipElderix:
                items.add(new PlainTextItem("Log Out"));
                break;
        }

        // SipElderix accounts get no presence rows; Google additionally gets ExtendedAway and
        // DnD.
        if (type != AccountType.SipElderix) {
            items.add(PresenceMode.Available);
            items.add(PresenceMode.Away);
        }
        switch (type) {
            case Google:
                items.add(PresenceMode.ExtendedAway);
                items.add(PresenceMode.DnD);
                break;
        }
        switch (type) {
            case Google:
                final String xgvPhone = account.getCredentials().getStringSetting("gvPhone");
                final boolean hasVoice = !account.getCredentials().getBooleanSetting("gvNotSetup");
                // The SMS rows need a gvPhone setting and a false gvNotSetup. The credits rows
                // below also need getCredits() to be non-null.
                if (xgvPhone != null && hasVoice) {
                    items.add(new ListItem("SMS"));
                    items.add(new SmsCheckItem(account.isMuted()));
                }
                items.add(new ListItem("Advanced XMPP Priorities"));
                // false builds the available-priority row and true the away-priority row;
                // onItemClick reads the away field to choose which stored value to edit.
                items.add(new WhileAwayItem(false));
                items.add(new WhileAwayItem(true));
                if (xgvPhone != null && hasVoice && account.getCredentials() != null &&
                        account.getCredentials().getCredits() != null) {
                    items.add(new ListItem("International Calls"));
                    items.add(new CreditsItem((byte) 0));
                }
                break;
            case Facebook:
                items.add(new ListItem("Settings"));
                items.add(new CallSetupItem((byte) 0));
                items.add(new FriendInviteItem((byte) 0));
                break;
        }
        // The adapter renders items in list order, so the positions passed to onItemClick index
        // this list.
        adapter = new AccountStatusAdapter(this, items);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
    }

    /**
     * Dispatch uses exact class equality. Rows of any other class, such as PresenceMode values or
     * a subclass of a handled type, do nothing here.
     */
    public void onItemClick(final AdapterView<?> parent, final View v, final int _position, final long id) {
        final Object item = getListAdapter().getItem(_position);
        final Class<?> c = item.getClass();
        if (c == PlainTextItem.class) {
            // Facebook, and SipElderix accounts that have a fingerprint, also log out of the
            // Facebook manager when removed.
            final boolean isFacebook = account.getType() == AccountType.Facebook ||
                    account.getType() == AccountType.SipElderix &&
                            !StringUtils.isEmpty(account.getFingerprint());
            // The session is copied to a local because the background task keeps running after
            // this screen finishes.
            final AccountSession session = serviceAccount;
            DialogBuilders.createDialogBuilder(this)
                    .setTitle(R.string.remove_account_title)
                    .setMessage(getString(R.string.remove_account_description))
                    .setPositiveButton(R.string.remove_account_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Removal runs in the background while the screen finishes at once. If
                            // no accounts remain, the tabs screen is started. onPostExecute then
                            // refreshes the tabs on the UI thread.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(final Void... params) {
                                    ElderixApplication.getXmppService().removeWorld(session);
                                    if (isFacebook) {
                                        FacebookManager.INSTANCE.logout();
                                    }
                                    if (AccountManager2.INSTANCE.getAccounts().size() == 0) {
                                        ElderixApplication.startTabsMain(AccountStatus.this);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(final Void aVoid) {
                                    ElderixTabsMain.refresh();
                                    super.onPostExecute(aVoid);
                                }
                            }.execute((Void)null);
                            AccountStatus.this.finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                        }
                    })
                    .show();
        } else if (c == TextItem.class) {
            // For Google, the screen closes and NewAccount opens for the same session index. For
            // Facebook, the session is removed and Facebook logged out without confirmation. Only
            // Google lists hold a TextItem row.
            switch (account.getType()) {
                case Google:
                    final Intent intent = new Intent(this, NewAccount.class);
                    intent.putExtra("world_index", worldIndex);
                    finish();
                    startActivity(intent);
                    break;
                case Facebook:
                    final AccountSession session = serviceAccount;
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(final Void... params) {
                            ElderixApplication.getXmppService().removeWorld(session);
                            FacebookManager.INSTANCE.logout();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(final Void aVoid) {
                            ElderixTabsMain.refresh();
                            super.onPostExecute(aVoid);
                        }
                    }.execute((Void)null);
                    finish();
                    break;
            }
        } else if (c == MessageItem.class) {
            DialogBuilders.createInputDialog(this, R.string.status_message, account.getStatusMessage(),
                    new ResultHandler() {
                        @Override
                        public void accept(final Object result) {
                            setStatusMessage((String) result);
                        }
                    }).show();
        } else if (c == EmptyHolder.class) {
            DialogBuilders.createInputDialog(this, R.string.account_nickname, account.getDisplayName(),
                    new ResultHandler() {
                        @Override
                        public void accept(final Object result) {
                            setNickname((String) result);
                        }
                    }).show();
        } else if (c == WhileAwayItem.class) {
            // Away rows edit the value kept by getTone/setTone, and available rows the one kept by
            // getVolume/setVolume; the dialog is prefilled with the current number.
            final WhileAwayItem priorityItem = (WhileAwayItem)item;
            int messageId;
            byte priority;
            if (priorityItem.away) {
                priority = account.getTone();
                messageId = R.string.xmpp_away_priority;
            } else {
                priority = account.getVolume();
                messageId = R.string.xmpp_available_priority;
            }
            // createInputDialogWithFields fills this one-slot array with its EditText, so the
            // input type and length filter can be set before show.
            final EditText[] inputs = {null};
            final AlertDialog.Builder b = DialogBuilders.createInputDialogWithFields(this, R.string.xmpp_priority,
                    String.valueOf(priority), inputs, new ResultHandler() {
                @Override
                public void accept(final Object result) {
                    final String text = (String) result;
                    final byte b;
                    // Text that is not a byte is dropped with no save and no message.
                    // Byte.parseByte accepts -128 to 127, so "127" is stored while "200" or an
                    // empty string is ignored.
                    try {
                        b = Byte.parseByte(text);
                    } catch (RuntimeException e) {
                        return;
                    }
                    if (priorityItem.away) {
                        account.setTone(b);
                    } else {
                        account.setVolume(b);
                    }
                    AccountManager2.INSTANCE.save();
                    // After saving, initialRetry in the connection config takes the
                    // available-priority value whichever row changed, and the presence is then
                    // resent in the background.
                    world.getConnection().config.initialRetry = account.getVolume();
                    final PresenceFeature feature = world.getFeature(PresenceFeature.class);
                    UiThreads.instance.executeInBackground(new Runnable() {
                        @Override
                        public void run() {
                            feature.refreshPresence();
                        }
                    });
                    adapter.notifyDataSetChanged();
                }
            }).setMessage(messageId);
            // This gives a signed decimal keyboard. A typed decimal point makes the text fail
            // parseByte, so it is dropped. The 3-character limit allows values like "-99" or
            // "127".
            inputs[0].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            inputs[0].setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
            b.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the listener of each VoicemailSettings row and removes the dispatcher
        // registration made in onCreate.
        for (final Object o : items) {
            if (o instanceof VoicemailSettings)
                ((VoicemailSettings)o).unregisterListener();
        }
        MessageDispatcher.instance.unregisterAll(universeListener);
    }

    /**
     * Returns display labels in the order of getAvailableFwdPhones, or null when that array is
     * null. Labels are used only when their count equals the phone count; otherwise each phone is
     * its own label. A label equal to its phone gives just the formatted number. Any other label
     * is added in parentheses, so "Mobile" yields the formatted number followed by " (Mobile)".
     */
    private List<String> buildPhoneList() {
        final List<String> phoneList = new ArrayList<String>();
        final String[] fp = account.getCredentials().getAvailableFwdPhones();
        final String[] flp = account.getCredentials().getAvailableFwdPhoneLabels();
        if (fp == null)
            return null;
        final String[] labels = flp != null && flp.length == fp.length ? flp : fp;
        for (int i = 0; i < fp.length; i++) {
            final String s = fp[i];
            final String l = labels[i];
            if (l.equals(s)) {
                phoneList.add(NameFormatter.formatForDisplay(s, true, true));
            } else {
                phoneList.add(NameFormatter.formatForDisplay(s, true, true) + " (" + l + ")");
            }
        }
        return phoneList;
    }

    /**
     * Flips the muted flag, saves, restarts the connections in the background and closes the
     * screen.
     */
    public final void toggleEnabled() {
        account.setMuted(!account.isMuted());
        AccountManager2.INSTANCE.save();
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {
                ElderixApplication.getXmppService().startWorldsAsync();
            }
        });
        finish();
    }

    /**
     * A true showNotification flips the notification flag and a false one flips the sound flag;
     * only a save follows, with no restart or list refresh.
     */
    public final void toggleFlag(final NotificationItem2 b) {
        if (b.showNotification)
            account.setNotificationEnabled(!account.isNotificationEnabled());
        else
            account.setNotificationSoundEnabled(!account.isNotificationSoundEnabled());
        AccountManager2.INSTANCE.save();
    }

    /**
     * Saves and refreshes only when StringUtils.areEqual reports that the name differs.
     */
    final void setNickname(final String newNick) {
        if (!StringUtils.areEqual(account.getDisplayName(), newNick)) {
            account.setDisplayName(newNick);
            AccountManager2.INSTANCE.save();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the same change check as setNickname; the new text goes to the presence feature on a
     * background task while the list refreshes at once.
     */
    final void setStatusMessage(final String newMessage) {
        if (!StringUtils.areEqual(account.getStatusMessage(), newMessage)) {
            account.setStatusMessage(newMessage);
            AccountManager2.INSTANCE.save();
            final PresenceFeature feature = world.getFeature(PresenceFeature.class);
            new AsyncTask<PresenceFeature, Void, Void>() {
                @Override
                protected Void doInBackground(final PresenceFeature... params) {
                    params[0].setStatusText(newMessage);
                    return null;
                }
            }.execute(feature);
            adapter.notifyDataSetChanged();
        }
    }
}
