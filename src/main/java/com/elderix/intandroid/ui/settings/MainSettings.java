/*
 * Builds and drives the main settings screen as one list that mixes AccountRow entries, Integer
 * codes for setting entries and ListItem separators. onCreate first calls reloadItems to put the
 * account section at the head of the list. It then appends setting codes chosen by account kind,
 * country, build flags and network state, and hands the list to an AccountListAdapter. reloadItems
 * later rebuilds only the leading headerCount entries, when the dispatcher reports bound or saved
 * accounts or an XMPP connection reports a status change. The static bind methods fill row views
 * from items, and onItemClick maps the same codes to activities, purchase dialogs or sign-out.
 */
package com.elderix.intandroid.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonAddNumberForm;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginForm;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginRegForm;
import com.elderix.intandroid.bwiap.BWIAPDialog;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.login.GoogleAccountSelector;
import com.elderix.intandroid.ui.settings.gv.GoogleVoiceSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.AccountRow;
import unnamed.AccountListAdapter;
import unnamed.AccountSession;
import unnamed.UserSettings;
import unnamed.ListItem;
import unnamed.StringUtils;
import unnamed.PresenceFeature;
import unnamed.PresenceMode;
import unnamed.XmppConnection;
import unnamed.BunchListener;
import unnamed.ConnectionHolder;
import unnamed.AppFlags;
import unnamed.PurchaseMode;
import unnamed.FacebookManager;
import unnamed.AppUtils;
import unnamed.StartMode;
import unnamed.MessageDispatcher;
import unnamed.EventListener2;
import unnamed.KeyValueMap;
import unnamed.PhoneNumber2;
import unnamed.Account2;
import unnamed.AccountManager2;
import unnamed.AccountType;
import unnamed.AppSettings;
import unnamed.PremiumState;
import unnamed.ConnectionEvent;
import unnamed.UiThreads;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainSettings extends SettingsBase implements AdapterView.OnItemClickListener {
    /**
     * Static so the static bind methods can log as well as the instance code.
     */
    final static Logger LOG3 = LoggerFactory.getLogger(MainSettings.class.getSimpleName());

    /**
     * Backing list shared with the adapter. The first headerCount entries are the account section
     * owned by reloadItems; every entry after them is added once in onCreate and never removed.
     */
    private final List<Object> items = new ArrayList<Object>();
    /**
     * Every connection that was given statusListener in reloadItems, kept so onDestroy can detach
     * the listener from each one. Being a set, a connection met on several reloads is stored once.
     */
    private final Set<XmppConnection> statusSources = new HashSet<XmppConnection>();

    /**
     * Null until onCreate creates it, which happens after the first reloadItems call.
     */
    private AccountListAdapter adapter;
    /**
     * Set by reloadItems for old-style accounts only; onItemClick reads it for code 101 to decide
     * whether adding a Google account first needs a purchase.
     */
    private boolean hasGoogleAccount;
    /**
     * Count of leading entries built by the last reloadItems: account rows, add-account codes and
     * the top heading. It starts at zero, so the first reload removes nothing.
     */
    private int headerCount;

    /**
     * Rebuilds the account section when either of the two keys fires and ignores all other keys.
     * The keys must match the ones registered in onCreate and unregistered in onDestroy.
     */
    private final EventListener2 eventListener = new EventListener2() {
        @Override
        public final void onNotify(final KeyValueMap host, final String key) {
            if (key.equals("com.elderix.intandroid.ElderixApplication.UNIVERSE_BOUND") || key.equals("com.elderix.intandroid.state.AccountStorage.ACCOUNTS_SAVED")) {
                reloadItems();
            }
        }
    };

    /**
     * Called from connection events; the rebuild is posted to the UI thread because reloadItems
     * changes the list the adapter reads. Any exception is logged together with the event key
     * instead of being thrown.
     */
    private final BunchListener<XmppConnection> statusListener = new BunchListener() {
        @Override
        public final void onEvent(final String key, final ConnectionEvent host) {
            UiThreads.runOnUi(new Runnable() {
                @Override
                public void run() {
                    try {
                        reloadItems();
                    } catch (Exception e) {
                        LOG3.error("main settings on {}", key, e);
                    }
                }
            }, true);
        }
    };

    /**
     * Binds a row for the new-account layout. It returns null for any type other than
     * SipElderix, so callers must handle a null view.
     */
    public static View bindAccountRow(Object item, View view) {
        AccountRow row = (AccountRow)item;
        view.setTag(item);

        TextView textView = (TextView)view.findViewById(R.id.label);
        TextView stateView = (TextView)view.findViewById(R.id.value);
        View gapView = view.findViewById(R.id.gap_view);
        ImageView imageView = (ImageView)view.findViewById(R.id.accessoryImage);

        // Every part is reset before the type switch, so a view bound earlier with other
        // visibility starts from the same state.
        textView.setVisibility(View.VISIBLE);
        stateView.setVisibility(View.VISIBLE);
        gapView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);

        view.setEnabled(true);
        switch (row.account.getType()) {
            case SipElderix:
                imageView.setImageResource(R.drawable.elderix);
                String key = row.account.getKey();
                // Keeps only the text after the first colon, so a key of "x:555" is shown as
                // "555"; a key with no colon is shown whole.
                int colon = key.indexOf(":");
                if (colon >= 0) {
                    key = key.substring(colon + 1);
                }
                textView.setText(key);

                XmppService service = ElderixApplication.getXmppService();
                // Without a running service the row shows only the trimmed key and hides the
                // value.
                if (service == null) {
                    stateView.setVisibility(View.GONE);
                } else {
                    // takes the first SIP account of the registry, not necessarily this row's account
                    Pair<String, Boolean> found = null;
                    List<Account2> accts = AccountManager2.INSTANCE.getAccounts();
                    for (int i = 0; i < accts.size(); i++ ) {
                        Account2 acct = accts.get( i );
                        switch (acct.getType()) {
                            case SipElderix:
                                key = acct.getKey();
                                colon = key.indexOf(":");
                                if (colon >= 0) {
                                    key = key.substring(colon + 1);
                                }
                                // Pairs the trimmed key with hasContact(); the flag decides below
                                // whether the value column is shown.
                                found = new Pair<String, Boolean>(key, acct.hasContact());
                                break;
                            default:
                                LOG3.warn("Unknown account type");
                                continue;
                        }
                        // The break inside the case leaves only the inner switch; this break then
                        // ends the loop. The first SipElderix account therefore wins, while other
                        // types hit continue and the search goes on.
                        break;
                    }
                    // found stays null if the registry holds no SipElderix account. That cannot
                    // happen for a SipElderix row that came from the same registry.
                    String handle = found.first;
                    Boolean connectFB = found.second;

                    StringBuilder builder = new StringBuilder();
                    // An empty handle leaves the label blank, replacing the key set from the row
                    // above.
                    if (!StringUtils.isEmpty(handle)) {
                        builder.append(handle);
                    }
                    textView.setText(builder.toString());

                    // With no contact both the value and the gap are hidden; otherwise the value
                    // shows the fixed text.
                    if ( !connectFB ) {
                        stateView.setVisibility(View.GONE);
                        gapView.setVisibility(View.GONE);
                    } else {
                        stateView.setText("Facebook");
                        stateView.setVisibility(View.VISIBLE);
                    }

                    imageView.setImageResource(R.drawable.elderix);
                }
                break;
            default:
                LOG3.warn("Unknown account type");
                // A null return tells the caller that this item type has no row in this layout.
                view = null;
                break;
        }

        return view;
    }

    /**
     * Binds an account row for the status layout: icon and label chosen by account type, then a
     * state line read from the account's live session. Like bindAccountRow, it returns null for
     * types it does not handle, and the state step is skipped in that case.
     */
    public static View bindAccountStatusRow(Object item, View view) {
        AccountRow row = (AccountRow)item;
        view.setTag(item);

        TextView textView = (TextView)view.findViewById(R.id.label);
        TextView stateView = (TextView)view.findViewById(R.id.value);
        ImageView imageView = (ImageView)view.findViewById(R.id.accessoryImage);

        textView.setVisibility(View.VISIBLE);
        stateView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);

        view.setEnabled(true);
        switch (row.account.getType()) {
            case SipElderix:
                imageView.setImageResource(R.drawable.elderix);
                String key = row.account.getKey();
                int colon = key.indexOf(":");
                // SipElderix keys are shown without the part up to the first colon; Google and
                // Facebook keys below are shown whole.
                if (colon >= 0) {
                    key = key.substring(colon + 1);
                }
                textView.setText(key);
                break;
            case Google:
                imageView.setImageResource(R.drawable.googlelogo);
                textView.setText(row.account.getKey());
                break;
            case Facebook:
                imageView.setImageResource(R.drawable.fblogin);
                textView.setText(row.account.getKey());
                break;
            default:
                LOG3.warn("Unknown account type");
                view = null;
                break;
        }

        if (view != null) {
            XmppService service = ElderixApplication.getXmppService();
            if (service == null) {
                stateView.setVisibility(View.GONE);
            } else {
                AccountSession context = service.getWorldFor(row.account);
                // No session for this account means there is nothing to report, so the state line
                // is hidden.
                if (context == null) {
                    stateView.setVisibility(View.GONE);
                } else {
                    PresenceFeature presenceFeature = context.host.getFeature(PresenceFeature.class);
                    StringBuilder builder = new StringBuilder();
                    PresenceMode presence = presenceFeature.getPresence();
                    // A live presence of Offline reads "Offline" only when the account itself is
                    // set to Offline. Otherwise the account wants to be online, so the row reads
                    // "Connecting...". Any other presence shows its enum name, and Google accounts
                    // add their status message. A presence named P with message "Busy" shows as
                    // "P: Busy".
                    switch (presence) {
                        case Offline:
                            if (row.account.getPresence() == PresenceMode.Offline) {
                                builder.append("Offline");
                            } else {
                                builder.append("Connecting...");
                            }
                            break;
                        default:
                            builder.append(presence.toString());
                            if (row.account.getType() == AccountType.Google) {
                                builder.append(": ").append(row.account.getStatusMessage());
                            }
                            break;
                    }
                    stateView.setText(builder);
                }
            }
        }

        return view;
    }

    /**
     * Fills a plain setting row from an Integer item code. The same codes are added in onCreate
     * and reloadItems and handled in onItemClick, so a new code needs a case in all three places.
     * The value column stays hidden. A code with no case keeps whatever label the view already
     * held.
     */
    public static View bindSettingRow(Object item, View view) {
        view.setTag(item);
        TextView textView = (TextView)view.findViewById(R.id.label);
        TextView stateView = (TextView)view.findViewById(R.id.value);
        ImageView imageView = (ImageView)view.findViewById(R.id.accessoryImage);

        textView.setVisibility(View.VISIBLE);
        stateView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);

        view.setEnabled(true);

        // The item must be an Integer code, or this cast throws.
        switch ((Integer)item) {
            case 1:
                textView.setText(R.string.connection_settings);
                imageView.setImageResource(R.drawable.call_quality);
                break;
            case 2:
                textView.setText(R.string.google_voice);
                imageView.setImageResource(R.drawable.googlevoice_settings);
                break;
            case 3:
                textView.setText(R.string.call_settings);
                imageView.setImageResource(R.drawable.call_quality);
                break;
            case 4:
                textView.setText(R.string.wallpapers);
                imageView.setImageResource(R.drawable.miscellaneous);
                break;
            case 5:
                textView.setText(R.string.integration_settings);
                imageView.setImageResource(R.drawable.miscellaneous);
                break;
            case 6:
                textView.setText(R.string.texting);
                imageView.setImageResource(R.drawable.font);
                break;
            case 7:
                textView.setText(R.string.notifications_and_sounds);
                imageView.setImageResource(R.drawable.sounds);
                break;
            case 101:
                imageView.setImageResource(R.drawable.add_account_icon);
                textView.setText(R.string.account_add_google);
                break;
            case 102:
                imageView.setImageResource(R.drawable.fblogin);
                textView.setText(R.string.account_add_facebook);
                break;
            case 10:
                textView.setText(R.string.sign_out);
                imageView.setImageResource(R.drawable.ic_menu_signout);
                break;
            case 14:
                textView.setText(R.string.link_phone);
                imageView.setImageResource(R.drawable.add_account_icon);
                break;
            case 11:
                textView.setText(R.string.credits_buy);
                imageView.setImageResource(R.drawable.call_quality);
                break;
            case 12:
                textView.setText(R.string.tktn_premium);
                imageView.setImageResource(R.drawable.call_quality);
                break;
            case 13:
                textView.setText(R.string.tktn_calling_plans);
                imageView.setImageResource(R.drawable.call_quality);
                break;
            case 300:
                textView.setText(R.string.convert_now);
                imageView.setImageResource(R.drawable.ic_menu_signout);
                break;
            // Codes 301 and 15 set no image.
            case 301:
                textView.setText(R.string.login_existing_tktn);
                break;
            case 15:
                textView.setText(R.string.misc_call_settings);
                break;
            case 16:
                textView.setText(R.string.credits_earn);
                imageView.setImageResource(R.drawable.call_quality);
                break;
            default:
                break;
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.main_settings_title);

        // Clearing first and reloading before anything else is appended keeps the account section
        // at index zero. reloadItems relies on that when it later removes its first headerCount
        // entries.
        items.clear();
        reloadItems();

        // Conversion entries need an account that was not moved, is not a new account and is in
        // the US; code 301 is added as well only when getTypeMask() returns zero.
        if ( (!AppSettings.instance.accountMovedSip) && (!AppSettings.instance.isNewTktnAccount()) && (AppSettings.instance.isCountryUs()) ) {
            items.add(new ListItem("", R.layout.separator_strip));
            items.add(300); // convert now
            if ( AccountManager2.INSTANCE.getTypeMask() == 0 ) {
                items.add(301); // login existing
            }
        }

        // Insert payments settings here
        if ( AppSettings.instance.isNewTktnAccount() && (UserSettings.instance.isOutboundSelected() ) ) {
            items.add(new ListItem("", R.layout.separator_strip));
            items.add(11); // Call Credits
            items.add(16); // Earn Credits
            // Premium (12) needs a hosted route, and calling plans (13) need a non-empty
            // extra-services value.
            if ( UserSettings.instance.isHostedRoute() ) {
                items.add(12); // Premium
            }
            if ( !StringUtils.isEmpty(UserSettings.instance.getExtraServices()) ) {
                items.add(13); // Calling plans
            }
            if ( (AppSettings.instance.isCountryUs()) && (AppFlags.isPhoneLinkEnabled()) ) {
                items.add(14); // link phone
            }
        }

        // In full builds, code 1 is left out only for a new account with no usable network. In
        // LITE builds, code 1 and its separator always need a network, and codes 3 and 6 are never
        // offered.
        if (!AppFlags.LITE) {
            items.add(new ListItem("", R.layout.separator_strip));
            if (AppSettings.instance.isNewTktnAccount()) {
                if ( isNetworkAvailable() ) {
                    items.add(1);
                }
            } else {
                items.add(1);
            }
            items.add(3);
            items.add(6);
        } else {
            if ( isNetworkAvailable() ) {
                items.add(new ListItem("", R.layout.separator_strip));
                items.add(1);
            }
        }

        items.add(new ListItem("", R.layout.separator_strip));
        // google voice in old accounts
        if (!AppSettings.instance.isNewTktnAccount()) {
            items.add(2);
        }
        items.add(7);
        items.add(4);

        // Code 5 is left out of LITE builds, as are codes 3 and 6 above.
        if (!AppFlags.LITE) {
            items.add(5);
        }

        items.add(15); // misc. settings

        items.add(new ListItem("", R.layout.separator_strip));
        items.add(10);

        // Created once the list is complete; later changes to items reach the screen through
        // notifyDataSetChanged in reloadItems.
        adapter = new AccountListAdapter(this, items);
        setListAdapter(adapter);

        getListView().setOnItemClickListener(this);

        // Registered after the adapter exists, so the listener's rebuild can notify it.
        MessageDispatcher.instance.register(eventListener, "com.elderix.intandroid.ElderixApplication.UNIVERSE_BOUND", null);
        MessageDispatcher.instance.register(eventListener, "com.elderix.intandroid.state.AccountStorage.ACCOUNTS_SAVED", null);
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations from onCreate and detaches statusListener from every
        // connection collected by reloadItems, so none of them keeps calling into this screen.
        MessageDispatcher.instance.unregister(eventListener, "com.elderix.intandroid.state.AccountStorage.ACCOUNTS_SAVED");
        MessageDispatcher.instance.unregister(eventListener, "com.elderix.intandroid.ElderixApplication.UNIVERSE_BOUND");

        for (XmppConnection connection : statusSources) {
            connection.removeListener("xmpp-status-changed", statusListener);
        }
        statusSources.clear();

        super.onDestroy();
    }

    /**
     * Rebuilds the account section at the head of items and leaves the setting entries after it
     * untouched. It removes the old headerCount entries, inserts one AccountRow per listed account
     * at rising indexes, then any add-account codes, then a heading at index zero, and stores the
     * new size. Example: an old-style account with one Google account and inactive premium gives
     * the Google row and 102, plus the heading, so headerCount is 3.
     */
    final void reloadItems() {
        // remove previous account rows and gaps
        for (int i = headerCount - 1; i >= 0; --i) {
            items.remove(i);
        }

        int itemIndex;

        List<Account2> accounts = AccountManager2.INSTANCE.getAccounts();
        hasGoogleAccount = false;
        boolean hasFbAccount = false;

        XmppService service = ElderixApplication.getXmppService();
        itemIndex = 0;

        for (int i = 0; i < accounts.size(); ++ i) {
            final Account2 a = accounts.get(i);
            // New accounts list only SipElderix accounts. Old accounts also list Google and
            // Facebook accounts. The registry index i is kept in the row so AccountStatus can find
            // the account.
            if ( ( AppSettings.instance.isNewTktnAccount() ) ) {
                switch (a.getType()) {
                    case SipElderix:
                        // Inserting at itemIndex rather than appending puts rows ahead of the
                        // setting entries already in the list.
                        items.add(itemIndex, new AccountRow(a, i));
                        ++itemIndex;
                        break;
                    default:
                        LOG3.warn("Unknown account type");
                        break;
                }
            } else {
                switch ( a.getType() ) {
                    case Google:
                        hasGoogleAccount = true;
                        items.add(itemIndex, new AccountRow(a, i));
                        ++itemIndex;
                        break;
                    case Facebook:
                        items.add(itemIndex, new AccountRow(a, i));
                        ++itemIndex;
                        hasFbAccount = true;
                        break;
                    case SipElderix:
                        items.add(itemIndex, new AccountRow(a, i));
                        ++itemIndex;
                        break;
                    default:
                        LOG3.warn("Unknown account type");
                        break;
                }
            }

            // Setting up listeners for XMPP connection status
            if ( ( service != null ) ) {
                AccountSession context = service.getWorldFor( a );
                if ( context != null ) {
                    if ( ( context.host != null ) && (context.host instanceof  ConnectionHolder) ) {
                        XmppConnection connection = ((ConnectionHolder) context.host).getConnection();
                        if ( connection != null ) {
                            connection.addListener("xmpp-status-changed", statusListener);
                            statusSources.add(connection);
                        }
                    }
                }
            }
        }

        if ( ( !AppSettings.instance.isNewTktnAccount() ) ) {
            // add "add facebook account" only if there is no facebook account yet
            if (!hasFbAccount) {
                // itemIndex++ inserts the code and moves the next insert point past it.
                items.add(itemIndex++, 102);
            }

            // add "add google account" only if there is no google account yet or premium is active
            if ( (!hasGoogleAccount) || ( PremiumState.instance.isPremiumActive() ) ) {
                items.add(itemIndex++, 101);
            }
        }

        // A heading is added only when the section has entries; with none, headerCount stays zero
        // and the settings start the list.
        if (itemIndex > 0) {
            String deviceId = UserSettings.instance.getDeviceId();
            if ( !StringUtils.isEmpty( deviceId ) ) {
                // Insert phone number
                PhoneNumber2 fp = new PhoneNumber2(deviceId);
                items.add(0, new ListItem("My Number: <b>" + fp.formatNumber(true) + "</b>", R.layout.separator_strip_heading));
            } else {
                // plain separator on top of the account section when no number is known
                items.add(0, new ListItem("", R.layout.separator_strip));
            }

            // to compensate for gap on top of list
            ++itemIndex;
        }

        // Saved so the next call knows how many leading entries to remove.
        headerCount = itemIndex;

        // Null on the first call from onCreate, before the adapter exists.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatches on the item's exact runtime class: Integer codes mirror bindSettingRow,
        // AccountRow opens the status screen, and separator ListItems fall through and do nothing.
        Object item = getListAdapter().getItem(position);

        Class<?> itemClass = item.getClass();
        if (itemClass == Integer.class) {
            switch ((Integer)item) {
                case 10:
                    ElderixApplication.signOut();
                    break;
                case 1:
                    startActivity(new Intent(this, ConnectionSettings.class));
                    break;
                case 3:
                    startActivity(new Intent(this, CallQualitySettings.class));
                    break;
                case 6:
                    startActivity(new Intent(this, MessagingSettings.class));
                    break;
                case 7:
                    startActivity(new Intent(this, NotificationsAndSounds.class));
                    break;
                case 4:
                    startActivity(new Intent(this, DisplaySettings.class));
                    break;
                case 5:
                    startActivity(new Intent(this, IntegrationSettings.class));
                    break;
                case 15:
                    startActivity(new Intent(this, MiscellaneousSettings.class));
                    break;
                case 101:
                    // A further Google account needs premium. With one already present and no
                    // premium, the purchase screen opens instead, and the break skips the
                    // selector.
                    if (hasGoogleAccount) {
                        if (!PremiumState.instance.isPremium()) {
                            Intent intent = AppUtils.createIapIntent(this, StartMode.Fnct);
                            startActivity(intent);
                            break;
                        }
                    }
                    startActivity(new Intent(this, GoogleAccountSelector.class));
                    break;
                case 102:
                    FacebookManager.INSTANCE.requireVerifiedLogin(this);
                    break;
                case 2:
                    startActivity(new Intent(this, GoogleVoiceSettings.class));
                    break;
                case 11: // Purchase credits now
                    // Each purchase dialog gets a callback that finishes this screen; the four
                    // cases differ only in the PurchaseMode passed.
                    BWIAPDialog.launch( this, PurchaseMode.MODE_CREDITS, new Runnable() {
                        @Override
                        public final void run() {
                            MainSettings.this.finish();
                        }
                    } );
                    break;
                case 16: // Earn credits
                    BWIAPDialog.launch( this, PurchaseMode.MODE_CREDITS_EARN, new Runnable() {
                        @Override
                        public final void run() {
                            MainSettings.this.finish();
                        }
                    } );
                    break;
                case 12: // Tktn Premium
                    BWIAPDialog.launch( this, PurchaseMode.MODE_PREMIUM, new Runnable() {
                        @Override
                        public final void run() {
                            MainSettings.this.finish();
                        }
                    } );
                    break;
                case 13: // Calling plans
                    BWIAPDialog.launch( this, PurchaseMode.MODE_EXTRAS, new Runnable() {
                        @Override
                        public final void run() {
                            MainSettings.this.finish();
                        }
                    } );
                    break;
                case 14: // link phone
                    startActivity(new Intent(this, AmazonAddNumberForm.class));
                    break;
                case 300: // convert now
                    startActivity(convertNowIntent());
                    break;
                case 301: // login existing
                    Intent intent = new Intent(this, AmazonLoginForm.class);
                    // Sets the boolean extra fromold for the login form to read.
                    intent.putExtra("fromold", true);
                    startActivity(intent);
                    break;
            }
        } else if (itemClass == AccountRow.class) {
            // Rows of new accounts are shown but do nothing when clicked.
            if ( !AppSettings.instance.isNewTktnAccount() ) {
                AccountRow row = (AccountRow) item;
                Intent intent = new Intent(this, AccountStatus.class);
                // The registry index stored in the row by reloadItems is passed as the extra
                // account_num.
                intent.putExtra("account_num", row.accountIndex);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to FacebookManager before the base class handles it.
        FacebookManager.INSTANCE.handleActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when any network other than Wi-Fi is available, and also when connectivity
     * cannot be queried, so an unknown state keeps code 1 listed. A device whose only available
     * network is Wi-Fi gets false.
     */
    private Boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
        if ( ( connectivityManager == null ) ) {
            return true;
        }

        NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
        if ( ( infos == null ) ) {
            return true; // well, unknown...
        }

        for ( NetworkInfo info: infos ) {
            if ( info.getType() != ConnectivityManager.TYPE_WIFI ) {
                if ( info.isAvailable() ) {
                    return true;
                }
            }
        }

        return false;
    }

    public static Intent convertNowIntent() {

        Intent intent = new Intent( ElderixApplication.getAppContext(), AmazonLoginRegForm.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("tkts://convert_now"));

        return intent;
    }

}
