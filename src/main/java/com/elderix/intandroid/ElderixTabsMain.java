/*
 * Main tabbed screen, built in one of two layouts chosen by AppSettings.isLargeLayout. Phones get
 * a ViewPager driven by action bar tabs; large layouts get TabletTabs beside a main container and
 * a detail container. It routes incoming intents, dispatcher messages and broadcasts to tabs,
 * chats and dialogs, and publishes the live instance in the static current for the helper
 * listeners and static entry points. Fragment pushes pass through a queue that drains only while
 * resumed, so a push made while paused commits at onPostResume. The banner ad view (adContainer)
 * and the native ad bar (secondaryContainer) are created, shown and removed according to
 * PremiumState, the selected tab and the back stack depth.
 */
package com.elderix.intandroid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elderix.intandroid.amzlogin.loginscreens.InactiveConfirmedScreen;
import com.elderix.intandroid.amzlogin.loginscreens.InactiveUnconfirmedScreen;
import com.elderix.intandroid.amzlogin.loginscreens.auth.ContactsSyncAdapterService;
import com.elderix.intandroid.base.activity.ElderixFragmentActivity;
import com.elderix.intandroid.bwiap.BWIAPDialog;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.call2.LiveCall2;
import com.elderix.intandroid.ui.contactlist.Contacts;
import com.elderix.intandroid.ui.login.LoadingOverlay;
import com.elderix.intandroid.ui.messaging.MessagingActivity;
import com.elderix.intandroid.ui.recents.Calls;
import com.elderix.intandroid.widgets.TabletTabs;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.AccountSession;
import unnamed.AccountManager2;
import unnamed.AccountType;
import unnamed.ActivityState;
import unnamed.AnalyticsTracker;
import unnamed.AdClient;
import unnamed.AdManager;
import unnamed.AmazonLoginNavigator;
import unnamed.AppSettings;
import unnamed.BadgeDrawable;
import unnamed.CallHistory;
import unnamed.CallNotifier;
import unnamed.UiThreads;
import unnamed.AccountInfoImpl;
import unnamed.ConnectivityBanner;
import unnamed.ContactBunch;
import unnamed.ContactActions;
import unnamed.ContactManager;
import unnamed.DialerFragment;
import unnamed.DialogBuilders;
import unnamed.BunchListener;
import unnamed.FacebookManager;
import unnamed.FavoritesFragment;
import unnamed.PhoneNumber2;
import unnamed.GroupContact;
import unnamed.GroupDetailsFragment;
import unnamed.ContactFragments;
import unnamed.InfoChangedEvent;
import unnamed.InviteOptionFactory;
import unnamed.ListItemActions;
import unnamed.LocationProvider;
import unnamed.MessageDispatcher;
import unnamed.MessageFragment;
import unnamed.EventListener2;
import unnamed.ActivityThemer;
import unnamed.Conversation;
import unnamed.NativeAdController;
import unnamed.PremiumState;
import unnamed.PurchaseMode;
import unnamed.RecentDetailsFragment;
import unnamed.RecentMessagesFragment;
import unnamed.ServerConfig;
import unnamed.KeyValueMap;
import unnamed.ServiceBridge;
import unnamed.Session;
import unnamed.StringUtils;
import unnamed.UserSettings;
import unnamed.TabType;
import unnamed.TabsPagerAdapter;
import unnamed.AppFont;
import unnamed.Account2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers itself with MessageDispatcher in onCreate so onNotify receives its message types, and
 * unregisters everything in onDestroy.
 */
public class ElderixTabsMain extends ElderixFragmentActivity implements EventListener2, ListItemActions {
    static final Logger log = LoggerFactory.getLogger(ElderixTabsMain.class.getSimpleName());

    /**
     * Static, so trackLaunch is reported on the first resume in the process only, not on later
     * resumes or recreated instances.
     */
    private static boolean analyticsReported = false;
    /**
     * Shared by both push tasks so that every pushed fragment gets a distinct tag and back stack
     * name: tktnfragment0, tktnfragment1, and so on.
     */
    final static AtomicInteger fragmentCounter = new AtomicInteger();

    /**
     * These static wrappers let the tab listeners reach the private bar and back stack methods of
     * a given instance.
     */
    public static void showSecondaryBarFor(ElderixTabsMain activity) {
        activity.showSecondaryBar();
    }

    public static void hideSecondaryBarFor(ElderixTabsMain activity) {
        activity.removeSecondaryBar();
    }

    public static void clearBackStackFor(ElderixTabsMain activity) {
        activity.clearBackStack();
    }

    /**
     * Redraws the open tabs screen after the accounts changed, as a saved account list does; does
     * nothing when no tabs screen is open.
     */
    public static void refresh() {
        // current is null before the first onCreate and after the live instance is destroyed, so
        // calls made then are dropped.
        if (current != null) {
            current.updateBanners(false);
            current.refreshBanners();
            current.refreshBadges();
        }
    }

    /**
     * pager is set only in the phone layout and tabletTabs only in the large layout; the other
     * field stays null.
     */
    private ViewPager pager;
    private TabletTabs tabletTabs;
    /**
     * Phone layout only; it owns the five action bar tabs bound to the pager.
     */
    private TabsPagerAdapter tabHelper;
    /**
     * Banner ad view appended as the last child of the outer frame (large layout) or maincontainer
     * (phone). It is null when ads are off or after teardown.
     */
    private ViewGroup adContainer;
    /**
     * Native ad bar inserted into maincontainer. It is null whenever the bar is removed, so every
     * user checks for null and creation happens only in addSecondaryBar.
     */
    private ViewGroup secondaryContainer;
    /**
     * The badges are tab icons created here in the phone layout and taken from TabletTabs in the
     * large layout; refreshBadges writes the unread counts into them.
     */
    private BadgeDrawable messagesBadge;
    private BadgeDrawable callsBadge;
    /**
     * True from onPause until onPostResume; while it is set, drainPending leaves queued pushes
     * alone.
     */
    private boolean paused;
    /**
     * Read from the skip.call.screen extra in onNewIntent. While it is true, onResume does not
     * open the live call screen even with calls active; resetSkipCallScreen clears it.
     */
    private boolean skipCallScreen;
    /**
     * Limits the contacts restart hint to once per instance.
     */
    private boolean contactsWarningShown = false;
    /**
     * Tab index from a select.to extra, waiting to be applied in onResume; -1 means no tab is
     * pending.
     */
    private int pendingTab = -1;
    /**
     * Main-thread handler that runs locationRunnable; onPause removes its pending runs.
     */
    final Handler handler = new Handler();
    final Runnable locationRunnable = new LocationReportTask(this);
    /**
     * FIFO queue of fragment push tasks; enqueue adds a task and tries to drain the queue at once.
     */
    private final Queue<Runnable> pendingActions = new LinkedBlockingQueue<Runnable>();

    /**
     * The receivers and listeners are created once per instance so that onDestroy unregisters
     * exactly the objects onCreate registered.
     */
    private final BroadcastReceiver messageReceiver = new MessageBroadcastReceiver(this);
    private final BroadcastReceiver connectivityReceiver = new ConnectivityChangeReceiver();
    private final BroadcastReceiver xmppReceiver = new XmppStateReceiver(this);
    private final BunchListener<CallHistory> unreadListener = new UnreadBadgeListener(this);
    private final BunchListener<UserSettings> ciListener = new AccountStateListener(this);
    /**
     * Static, so the two-hour update check spans instances. Starting at 0, the first resume checks
     * once elapsedRealtime passes 7200000.
     */
    private static long lastUpdateCheck;

    private final BunchListener<InfoChangedEvent> tiListener = new ConnectionStateListener();

    /**
     * Sends the last known fix to the AdClient service. It does nothing when there is no fix or no
     * service, and it reads the provider's fix rather than any fix passed to a caller.
     */
    static void reportLocation() {
        Location loc = LocationProvider.INSTANCE.getLocation();
        if (loc == null) {
            return;
        }
        AdClient client = ServiceBridge.INSTANCE.getService(AdClient.class);
        if (client != null) {
            client.sendLocation(loc);
        }
    }

    /**
     * Handles the four message types registered in onCreate; any other type falls through
     * untouched.
     */
    @Override
    public final void onNotify(final KeyValueMap message, final String type) {
        if (StringUtils.areEqual(type, "acapaca")) {
            updateBanners(false);
            refreshBanners();
        } else if (StringUtils.areEqual(type, "com.elderix.intandroid.state.AccountStorage.ACCOUNTS_SAVED")) {
            updateBanners(false);
            refreshBanners();
            // On a large layout with a detail fragment open (depth above 1), the bar is dropped
            // again, matching the detail mode of updateContainerVisibility.
            if (AppSettings.isLargeLayout() && getFragmentManager().getBackStackEntryCount() > 1) {
                removeSecondaryBar();
            }
        } else if (StringUtils.areEqual(type, "low_crdt-rcvd")) {
            // Only new tktn accounts open LowCreditsActivity. The map must hold the five keys, and
            // the actions list must be non-null because it is converted to a String array for the
            // extra.
            if (AppSettings.instance.isNewTktnAccount()) {
                Map<String, Object> map = message.map;
                final String purpose = (String) map.get("low_crdt-prps-key");
                final String dest = (String) map.get("low_crdt-dst-key");
                final String title = (String) map.get("low_crdt-ttl-key");
                final String messageStr = (String) map.get("low_crdt-msg-key");
                final List<String> actions = (List<String>) map.get("low_crdt-actns-key");

                Intent intent = new Intent(this, LowCreditsActivity.class);
                intent.putExtra("purpose", purpose);
                intent.putExtra("dest", dest);
                intent.putExtra("title", title);
                intent.putExtra("message", messageStr);
                intent.putExtra("actions", actions.toArray(new String[actions.size()]));
                startActivity(intent);
            }
        } else if (StringUtils.areEqual(type, "rt.bg.chnce")) {
            // Waits three seconds; DelayedRatePrompt then checks the rated and consent flags again
            // before prompting.
            UiThreads.postToUiDelayed(new DelayedRatePrompt(this), 3000L);
        }
    }

    /**
     * Most recently created or resumed instance. onDestroy clears it only if it still points at
     * the destroyed instance, so a newer instance is not lost.
     */
    static ElderixTabsMain current;

    public static ElderixTabsMain getInstance() {
        return ElderixTabsMain.current;
    }

    /**
     * Switches between list and detail views by back stack depth. On large layouts depth 1 is the
     * list state, the single base entry that PushMainFragmentTask leaves, and deeper stacks show
     * only the detail. On phones depth 0 shows the pager and any pushed fragment hides it. Runs in
     * onCreate and after every back stack change.
     */
    protected final void updateContainerVisibility() {
        if (AppSettings.isLargeLayout()) {
            View detailVisibility = findViewById(R.id.detail_view_container);
            View mainVisibility = findViewById(R.id.main_view_container);
            int backStackCount = getFragmentManager().getBackStackEntryCount();
            if (backStackCount == 1) {
                detailVisibility.setVisibility(View.GONE);
                mainVisibility.setVisibility(View.VISIBLE);
                // In the list state the dialpad tab (index 0) keeps the native bar hidden and
                // every other tab shows it.
                if (AppSettings.instance.getSelectedTabIndex() == 0) {
                    removeSecondaryBar();
                } else {
                    showSecondaryBar();
                }
            } else {
                detailVisibility.setVisibility(View.VISIBLE);
                mainVisibility.setVisibility(View.GONE);
                removeSecondaryBar();
            }
        } else {
            View detailVisibility = findViewById(R.id.detail_view_container);
            int backStackCount = getFragmentManager().getBackStackEntryCount();
            if (backStackCount == 0) {
                detailVisibility.setVisibility(View.GONE);
                pager.setVisibility(View.VISIBLE);
                showSecondaryBar();
            } else {
                detailVisibility.setVisibility(View.VISIBLE);
                pager.setVisibility(View.GONE);
                removeSecondaryBar();
            }
        }

        // The status bar font is set on every call, not once, so it survives each visibility
        // switch.
        if (AppSettings.instance.isNewTktnAccount()) {
            TextView statusTv =  (TextView) findViewById(R.id.alertStatusBar);
            statusTv.setTypeface(AppFont.semibold.getTypeface(getInstance()));
        }
    }

    /**
     * Pops entries synchronously until none remain, so a transaction begun right after starts from
     * an empty stack. Each pop fires BackStackListener.
     */
    private void clearBackStack() {
        FragmentManager fm = getFragmentManager();
        while (fm.getBackStackEntryCount() != 0) {
            fm.popBackStackImmediate();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            FragmentManager fm = getFragmentManager();
            // Up pops only while more than one entry exists, which keeps the base entry. The item
            // counts as handled even when nothing is popped.
            if (fm.getBackStackEntryCount() > 1) {
                fm.popBackStack();
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (AppSettings.isLargeLayout()) {
            // The tab width is read again from resources for the new configuration. The badges are
            // fetched again from the tabs after applyConfiguration and refreshed with the current
            // counts.
            ViewGroup.LayoutParams lp = tabletTabs.getLayoutParams();
            lp.width = getResources().getDimensionPixelSize(R.dimen.main_tabs_width);
            tabletTabs.setLayoutParams(lp);
            tabletTabs.applyConfiguration(newConfig);
            callsBadge = tabletTabs.tabFor(TabType.CALLS).getBadge();
            messagesBadge = tabletTabs.tabFor(TabType.MESSAGES).getBadge();
            refreshBadges();
        }
        // An existing native bar is detached and dropped, the controller is told, and
        // showSecondaryBar then builds a new bar for the new configuration.
        if (secondaryContainer != null) {
            ViewGroup parent = (ViewGroup) secondaryContainer.getParent();
            parent.removeView(secondaryContainer);
            secondaryContainer = null;
            NativeAdController.instance.onViewDetached();
            showSecondaryBar();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ConnectivityBanner.updateStatusBar(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a running XmppService it hands off to Loading and finishes before any
        // registration. That is why onDestroy wraps each unregister call.
        if (ElderixApplication.getXmppService() == null) {
            startActivity(new Intent(this, Loading.class));
            finish();
            return;
        }

        // Every branch, including a throw from the package manager lookup, tracks the same IN
        // event.
        if (AppSettings.instance.isInitialAppIdNew()) {
            try {
                PackageManager pm = this.getPackageManager();
                if (pm != null) {
                    pm.getInstallerPackageName(this.getPackageName());
                    String event = "r";
                    AnalyticsTracker.instance.trackEvent("IN", event);
                } else {
                    AnalyticsTracker.instance.trackEvent("IN", "r");
                }
            } catch (Throwable ignored) {
                AnalyticsTracker.instance.trackEvent("IN", "r");
            }
        }

        // After an app version change, each SipElderix account is passed through
        // ensureTktnAccount. This runs before current is set and before any layout exists.
        if (AppSettings.instance.isAppVersionChanged()) {
            for (Account2 account : AccountManager2.INSTANCE.getAccounts()) {
                if (account.getType() == AccountType.SipElderix) {
                    ElderixApplication.ensureTktnAccount(this, account.getUsername(), "");
                }
            }
        }

        // Published before the layout is built, so listeners created below can reach this instance
        // through current.
        current = this;

        getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);

        ActivityThemer.lockOrientation(this);

        setContentView(R.layout.main_newtabs);

        // Large layout: the action bar shows an up arrow and a title without an icon, the tabs
        // come from TabletTabs, and the badges belong to its CALLS and MESSAGES tabs.
        if (AppSettings.isLargeLayout()) {
            final ActionBar actionBar = getActionBar();
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.chat_actionbar_bg)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setIcon(null);
            actionBar.setDisplayUseLogoEnabled(false);

            tabletTabs = (TabletTabs)findViewById(R.id.tablet_tabs);
            tabletTabs.setListener(new ActivityHolder(this));
            tabletTabs.refresh();
            callsBadge = tabletTabs.tabFor(TabType.CALLS).getBadge();
            messagesBadge = tabletTabs.tabFor(TabType.MESSAGES).getBadge();
        } else {
            // Phone layout: five action bar tabs are added in index order (0 dialpad, 1 calls, 2
            // messages, 3 contacts, 4 favorites). This order must match tabIndex, selectTab and
            // the tab tests elsewhere.
            final Resources res = getResources();
            pager = (ViewPager) findViewById(R.id.pager);
            final ActionBar actionBar = getActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            tabHelper = new TabsPagerAdapter(this, this, pager);
            tabHelper.addTab(actionBar.newTab().setIcon(res.getDrawable(R.drawable.keypad_dark)),
                    DialerFragment.class, new MainTabListener(this));
            callsBadge = new BadgeDrawable(getResources(), R.drawable.calls_dark);
            // The calls tab gets MessagesTabListener, so selecting it clears the unread
            // notification.
            tabHelper.addTab(actionBar.newTab().setIcon(callsBadge),
                    Calls.class, new MessagesTabListener(this));
            messagesBadge = new BadgeDrawable(getResources(), R.drawable.texts_dark);
            tabHelper.addTab(actionBar.newTab().setIcon(messagesBadge),
                    RecentMessagesFragment.class);
            tabHelper.addTab(actionBar.newTab().setIcon(res.getDrawable(R.drawable.contacts_dark)),
                    Contacts.class, new ContactsTabListener(this));
            tabHelper.addTab(actionBar.newTab().setIcon(res.getDrawable(R.drawable.favorites_dark)),
                    FavoritesFragment.class);
        }

        // A valid select.to extra only sets pendingTab, which onResume applies; otherwise the
        // saved tab is selected now.
        if (!selectTabFromIntent(getIntent())) {
            selectTab(AppSettings.instance.getSelectedTabIndex());
        }

        refreshBadges();
        // Each add here has a matching remove in onDestroy under the same event name.
        CallHistory.INSTANCE.addListener("unread-changed", unreadListener);
        UserSettings.instance.addListener("CI-changed", ciListener);
        AppSettings.instance.changeNotifier.addListener("TI-changed", tiListener);

        registerReceiver(messageReceiver, new IntentFilter("com.elderix.service.xmpp.MESSAGE_TO_USER"));
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The XMPP state receiver is registered only for new tktn accounts, and onDestroy
        // unregisters it under the same test.
        if (AppSettings.instance.isNewTktnAccount()) {
            IntentFilter xmppFilter = new IntentFilter();
            xmppFilter.addAction("com.elderix.service.xmpp.OFFLINE");
            xmppFilter.addAction("com.elderix.service.xmpp.ONLINE");
            xmppFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(xmppReceiver, xmppFilter);
        }

        AppSettings.instance.markDirty();

        handleIntent(getIntent());

        // auto refresh ads if acapaca is refreshed
        MessageDispatcher.instance.register(this, "acapaca", null);
        MessageDispatcher.instance.register(this, "com.elderix.intandroid.state.AccountStorage.ACCOUNTS_SAVED", null);
        MessageDispatcher.instance.register(this, "low_crdt-rcvd", null);
        // rt.bg.chnce is subscribed only while the app is unrated.
        if (!AppSettings.instance.appRated) {
            MessageDispatcher.instance.register(this, "rt.bg.chnce", null);
        }

        // Banners are built before the back stack listener is attached and visibility is set, so
        // updateContainerVisibility sees the new containers.
        updateBanners(false);

        getFragmentManager().addOnBackStackChangedListener(new BackStackListener(this));

        updateContainerVisibility();
    }

    /**
     * When the base class finds no fragment, phones fall back to the pager's visible page
     * fragment; large layouts may return null.
     */
    @Override
    public final Fragment getCurrentFragment() {
        Fragment fragment = super.getCurrentFragment();
        if (fragment == null) {
            if (!AppSettings.isLargeLayout()) {
                int page = pager.getCurrentItem();
                fragment = ((TabsPagerAdapter) pager.getAdapter()).getFragment(page);
            }
        }
        return fragment;
    }

    /**
     * On large layouts, back at the base entry finishes the activity and returns false instead of
     * popping, so the main fragment is never popped off.
     */
    @Override
    public final boolean isBackAllowed() {
        boolean ok = super.isBackAllowed();
        if (ok) {
            if (AppSettings.isLargeLayout()) {
                if (getFragmentManager().getBackStackEntryCount() > 1) {
                    ok = true;
                } else {
                    finish();
                    ok = false;
                }
            }
        }
        return ok;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reclaims current, since another instance may have taken it while this one was in the
        // background.
        current = this;
        if (!analyticsReported) {
            analyticsReported = true;
            AnalyticsTracker.instance.trackLaunch(AppSettings.instance.isInitialAppIdNew());
        }

        Session.instance.resume();
        AppSettings.instance.changeNotifier.resumed = true;

        // The overlay shows only for accounts that are not new tktn accounts; onPause clears it
        // under the same test.
        if (!AppSettings.instance.isNewTktnAccount()) {
            LoadingOverlay.showOverlay();
        }
        // The ad position from server config is compared with the one seen at the last resume. A
        // change forces updateBanners(true) so both containers are rebuilt at the new position.
        if (ServerConfig.INSTANCE.getAdPosition() != AppSettings.instance.changeNotifier.lastAdPosition) {
            updateBanners(true);
        }
        AppSettings.instance.changeNotifier.lastAdPosition = ServerConfig.INSTANCE.getAdPosition();

        XmppService service = ElderixApplication.getXmppService();
        // Banners restart even without the service; everything below needs it.
        refreshBanners();
        if (service == null) {
            return;
        }

        // Active calls take over: LiveCall2 opens and the rest of the resume work (refresh,
        // prompts, update check, pending tab, sync) waits for a later resume.
        if (!skipCallScreen && service.getCalls().length != 0) {
            LiveCall2.launch(this);
        } else {
            service.refreshUniverse();
            ServerConfig.INSTANCE.expeditePendingOperations();
            PremiumState.instance.startExpiryChecks();
            // After a sign-out the roster restarts once and the flag is cleared; the restart hint
            // shows at most once per instance.
            if (ElderixApplication.signedOutFlag) {
                ElderixApplication.signedOutFlag = false;
                ContactManager.INSTANCE.startRoster(service);
                if (!contactsWarningShown) {
                    AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(this);
                    builder.setTitle("Contacts changes");
                    builder.setMessage("Please restart the app if changes in contacts are not reflected.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
                contactsWarningShown = true;
            }

            if (!AppSettings.instance.isNewTktnAccount()) {
                // With no accounts, the login choice dialog appears and onResume returns early.
                // pendingTab, the update check and the rate prompt then wait for a later resume.
                if (!AppSettings.instance.isDdPromptLogin() && AccountManager2.INSTANCE.getAccounts().isEmpty() &&
                        AccountManager2.INSTANCE.getAccountCount() == 0) {
                    AppSettings.instance.enableDdPrompt();
                    AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(this);

                    builder.setTitle(R.string.login_with_google);
                    builder.setMessage(R.string.login_with_google_initial_prompt);
                    builder.setPositiveButton(R.string.login_now, new LoginNowListener(this));
                    builder.setNegativeButton(R.string.login_later, new LoginLaterListener(this));
                    builder.show();

                    return;
                }
            } else {
                // New tktn accounts with no accounts go to the login flow. With accounts and dirty
                // user settings, routing runs again.
                if (AccountManager2.INSTANCE.getAccounts().isEmpty() && AccountManager2.INSTANCE.getAccountCount() == 0) {
                    AmazonLoginNavigator.launchAmazonLogin(this);
                } else if (UserSettings.instance.isDirty()) {
                    routeAccountState();
                }
            }

            long now = SystemClock.elapsedRealtime();
            // 7200000 ms of elapsedRealtime is two hours. lastUpdateCheck is stored before
            // availability is asked, so a check that finds nothing still waits two hours. Example:
            // a check at 1000000 allows the next one after 8200000.
            if (lastUpdateCheck + 7200000L < now) {
                lastUpdateCheck = now;
                if (ServerConfig.INSTANCE.hasUpdateAvailable()) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The store link scheme depends on the account kind; OK opens it through
                    // OpenIntentListener.
                    if (AppSettings.instance.isNewTktnAccount()) {
                        intent.setData(Uri.parse("amzn://apps/android?p=com.elderix.intandroid"));
                    } else {
                        intent.setData(Uri.parse("market://details?id=com.elderix.intandroid"));
                    }
                    showAlert(ServerConfig.INSTANCE.getWhatsNewInUpdate(), "Update is available", intent);
                }
            }

            // Applies the tab requested by an intent. Tab 0 also drops the native bar, which the
            // dialpad never shows.
            if (pendingTab >= 0) {
                selectTab(pendingTab);
                if (pendingTab == 0) {
                    removeSecondaryBar();
                }
                pendingTab = -1;
            }

            promptRateIfNeeded(false);
            Context context = getInstance();
            // One-time contacts sync setup. It runs when sync has neither completed nor been
            // enabled and the sync adapter is usable. The first account of the tktn Google account
            // type gets automatic sync and a periodic contacts sync, and syncEnabled then blocks
            // repeats.
            if (!ContactsSyncAdapterService.syncCompleted &&
                    !ContactsSyncAdapterService.syncEnabled &&
                    AppSettings.instance.syncAdapterGood) {
                AccountManager amgr = AccountManager.get(context);
                Account[] googles = amgr.getAccountsByType(context.getString(R.string.tktn_google_account_type));
                if (googles.length > 0) {
                    Account googleAcc = googles[0];
                    ContentResolver.setSyncAutomatically(googleAcc, ContactsContract.AUTHORITY, true);
                    Bundle b = new Bundle();
                    long syncPeriodSeconds = 86400; // 86400 - 24 hours
                    ContentResolver.addPeriodicSync(googleAcc, ContactsContract.AUTHORITY, Bundle.EMPTY, syncPeriodSeconds);
                    ContactsSyncAdapterService.syncEnabled = true;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // paused is cleared and queued pushes run here, after resume is complete, so fragment
        // commits happen only while the activity is resumed.
        paused = false;
        drainPending();

        if (ServerConfig.INSTANCE.shouldReportLocation()) {
            reportLocation();
            // wait at least 300 ms if last fix is too new
            long nextUpdateIn = ServerConfig.INSTANCE.getLocReportInterval() -
                    (System.currentTimeMillis() - LocationProvider.INSTANCE.getFixTime());
            if (nextUpdateIn <= 300) {
                nextUpdateIn = 300;
            }
            // Starts LocationReportTask, which reposts itself every interval until onPause removes
            // it.
            handler.postDelayed(locationRunnable, nextUpdateIn);
        }
    }

    @Override
    public void onPause() {
        // paused is set first, so any push arriving during or after pause is queued. Ads, expiry
        // checks and the location loop stop here.
        paused = true;
        if (!AppSettings.instance.isNewTktnAccount()) {
            LoadingOverlay.clearOverlay();
        }
        AdManager.INSTANCE.reset();
        NativeAdController.instance.reset();
        AppSettings.instance.changeNotifier.resumed = false;
        PremiumState.instance.stopExpiryChecks();
        AnalyticsTracker.instance.trackActivity(this);
        handler.removeCallbacks(locationRunnable);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Another instance may already be current; clearing it only when it is this one keeps a
        // newer screen reachable.
        if (ElderixTabsMain.current == this) {
            ElderixTabsMain.current = null;
        }
        MessageDispatcher.instance.unregisterAll(this);
        // Each unregister is wrapped because onCreate may have returned before registering. With
        // no XmppService, unregisterReceiver throws for a receiver that was never registered.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(messageReceiver);
        } catch (Exception ignored) {
        }
        if (AppSettings.instance.isNewTktnAccount()) {
            try {
                unregisterReceiver(xmppReceiver);
            } catch (Exception ignored) {
            }
        }
        CallHistory.INSTANCE.removeListener("unread-changed", unreadListener);
        UserSettings.instance.removeListener("CI-changed", ciListener);
        AppSettings.instance.changeNotifier.removeListener("TI-changed", tiListener);
    }

    /**
     * Runs only for new tktn accounts. Without a device id, it launches the first setup step that
     * applies (email confirmation, phone purchase, number choice) and stops. An inactive or held
     * main account without a device id falls through instead. After that it handles hosted
     * changes, sets country code 1 for +1 device ids, and signs out an inactive account whose
     * service is in the background. Finally it opens the confirmation screen or an
     * inactive-account screen.
     */
    final void routeAccountState() {
        if (!AppSettings.instance.isNewTktnAccount()) {
            return;
        }
        
        if (StringUtils.isEmpty(UserSettings.instance.getDeviceId())) {
            if (UserSettings.instance.isMustConfirm() && UserSettings.instance.isEmailNotValidated()) {
                AmazonLoginNavigator.launchUnconfirmed(this);
                return;
            } else if (UserSettings.instance.isBuyingPhone()) {
                BWIAPDialog.launch(this, PurchaseMode.MODE_BUY_PHONE, new BuyPhoneErrorTask(this));
                return;
            } else if (!UserSettings.instance.isMainInactiveOrHold()) {
                AmazonLoginNavigator.launchChooseNumber(this);
                return;
            }
        }
        // A hosted change rebuilds both ad containers at the current position, then clears the
        // flag so the rebuild happens once.
        if (UserSettings.instance.isHostedChanged()) {
            updateBanners(true);
            refreshBanners();
            UserSettings.instance.clearHosted();
        }
        String deviceId = UserSettings.instance.getDeviceId();
        // Any device id starting with +1 sets the country with dialing code 1; null or other
        // prefixes leave it unchanged.
        if (deviceId != null && deviceId.startsWith("+1")) {
            AppSettings.instance.setCountry(UserSettings.instance.getCountryCode(), "1");
        }
        if (UserSettings.instance.isMainInactiveOrHold()) {
            XmppService service = ElderixApplication.getXmppService();
            if (service != null) {
                // An inactive or held main account whose service is in the background is signed
                // out, and no screen is opened.
                if (service.getUniverse().getState() == ActivityState.BACKGROUND) {
                    ElderixApplication.signOut();
                    return;
                }
            }
        }
        // With a device id present, this is the first time the confirmation check applies.
        if (UserSettings.instance.isMustConfirm() && UserSettings.instance.isEmailNotValidated()) {
            AmazonLoginNavigator.launchUnconfirmed(this);
        } else {
            ConnectivityBanner.updateStatusBar(getInstance());
            if (UserSettings.instance.isMainInactiveOrHold()) {
                // A held main account opens InactiveUnconfirmedScreen; an inactive one opens
                // InactiveConfirmedScreen.
                if (UserSettings.instance.isMainOnHold()) {
                    startActivity(new Intent(this, InactiveUnconfirmedScreen.class));
                } else {
                    startActivity(new Intent(this, InactiveConfirmedScreen.class));
                }
            }
        }
    }

    /**
     * Queued rather than committed directly: it runs now when resumed, otherwise at onPostResume.
     */
    public final void pushDetailFragment(Fragment fragment) {
        enqueue(new PushDetailFragmentTask(this, fragment));
    }

    /**
     * The task clears the whole back stack before adding, so the fragment becomes the only entry.
     */
    public final void pushMainFragment(Fragment fragment) {
        enqueue(new PushMainFragmentTask(this, fragment));
    }

    /**
     * A null contact is ignored. On both layouts the contact details go into the detail container.
     */
    public final void showContact(ContactBunch contact) {
        if (contact == null) {
            return;
        }
        AppSettings.isTablet();
        pushDetailFragment(ContactFragments.newInstance(contact));
    }

    public final void showGroup(GroupContact contact) {
        if (contact == null) {
            return;
        }
        AppSettings.isTablet();
        pushDetailFragment(GroupDetailsFragment.newInstance(contact));
    }

    /**
     * A null group is ignored; both branches build the same GROUP_ADD_LIST fragment for the
     * group's id and name.
     */
    public final void showGroupAdd(GroupContact contact) {
        if (contact == null) {
            return;
        }
        Fragment fragment;
        if (!AppSettings.isTablet()) {
            fragment = Contacts.newGroupInstance(InviteOptionFactory.fromName("GROUP_ADD_LIST"),
                    contact.getIdString(), contact.getDisplayName(), null);
        } else {
            fragment = Contacts.newGroupInstance(InviteOptionFactory.fromName("GROUP_ADD_LIST"),
                    contact.getIdString(), contact.getDisplayName(), null);
        }
        pushDetailFragment(fragment);
    }

    public final void showConversation(Conversation call) {
        // A conversation without a contact is ignored as well as a null one.
        if (call == null || call.getContact() == null) {
            return;
        }
        Fragment fragment = RecentDetailsFragment.newInstance(call);
        pushDetailFragment(fragment);
    }

    /**
     * Tablets show a MessageFragment in the detail pane. Phones start MessagingActivity, so
     * contact must be non-null there: groups are keyed by ContactGID and others by ContactID.
     */
    public final void openMessaging(ContactBunch contact, String remote, String message, boolean left) {
        if (AppSettings.isTablet()) {
            pushDetailFragment(MessageFragment.newInstance(contact, remote, message, left));
        } else {
            Intent intent = new Intent(this, MessagingActivity.class);
            if (contact instanceof GroupContact) {
                intent.putExtra("ContactGID", ((GroupContact) contact).getIdString());
            } else {
                intent.putExtra("ContactID", contact.getIdString());
            }
            // Optional extras are added only when present; SendMessage is added only when left is
            // true.
            if (remote != null) {
                intent.putExtra("RemoteName", remote);
            }
            if (message != null) {
                intent.putExtra("Text", message);
            }
            if (left) {
                intent.putExtra("SendMessage", true);
            }
            startActivity(intent);
        }
    }

    public final void showMessageAlert(String message) {
        showAlert(message, null, null);
    }

    /**
     * The message is styled with the medium text appearance over its whole length. With okIntent,
     * OK starts it and Cancel dismisses; without it there is a single neutral OK. A null or empty
     * title leaves the dialog untitled.
     */
    private void showAlert(String message, String title, Intent okIntent) {
        AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(this);
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
        messageBuilder.append(message);
        messageBuilder.setSpan(new TextAppearanceSpan(this, android.R.style.TextAppearance_Medium), 0, messageBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setIcon(android.R.drawable.ic_dialog_info).
            setMessage(messageBuilder);
        if (okIntent == null) {
            builder.setNeutralButton(android.R.string.ok, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, new OpenIntentListener(this, okIntent));
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        if (!StringUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.create().show();
    }

    /**
     * Starts banner ads in the container that updateBanners created, then shows native ads on
     * every tab except the dialpad (index 0), where the bar is removed. Native ads are skipped
     * when no bar exists.
     */
    private void refreshBanners() {
        if (PremiumState.instance.shouldShowAds()) {
            AdManager.INSTANCE.start(this, adContainer, "home");
        }
        if (PremiumState.adsAllowed()) {
            int tab = AppSettings.instance.getSelectedTabIndex();
            if (tab == 0) {
                removeSecondaryBar();
            } else {
                if (secondaryContainer != null) {
                    NativeAdController.instance.show(this, secondaryContainer);
                }
            }
        }
    }

    /**
     * onlyPos true first removes both containers so they are rebuilt at the current ad position.
     * The banner container is then created or removed by shouldShowAds, and the native bar added
     * or removed by adsAllowed.
     */
    private void updateBanners(boolean onlyPos) {
        if (onlyPos) {
            if (adContainer != null) {
                AdManager.INSTANCE.reset();
                ViewGroup parent = (ViewGroup) adContainer.getParent();
                parent.removeView(adContainer);
                adContainer = null;
            }
            if (secondaryContainer != null) {
                ViewGroup parent = (ViewGroup) secondaryContainer.getParent();
                parent.removeView(secondaryContainer);
                secondaryContainer = null;
            }
        }
        if (PremiumState.instance.shouldShowAds()) {
            if (adContainer == null) {
                // Create the adView
                LinearLayout adParent = (LinearLayout) findViewById(AppSettings.isLargeLayout() ? R.id.tablet_outer_frame : R.id.maincontainer);
                adContainer = AdManager.INSTANCE.createContainer(this);
                adParent.addView(adContainer, adParent.getChildCount());
            }
            adContainer.setVisibility(View.VISIBLE);
        } else if (adContainer != null) {
            ViewGroup parent = (ViewGroup) adContainer.getParent();
            parent.removeView(adContainer);
            adContainer = null;
        }
        if (PremiumState.adsAllowed()) {
            addSecondaryBar();
        } else {
            if (secondaryContainer != null) {
                ViewGroup parent = (ViewGroup) secondaryContainer.getParent();
                parent.removeView(secondaryContainer);
                secondaryContainer = null;
            }
        }
    }

    private void addSecondaryBar() {
        // Phones add the bar only while no fragment is pushed; large layouts add it at any depth.
        if (getFragmentManager().getBackStackEntryCount() <= 0 || AppSettings.isLargeLayout()) {
            if (secondaryContainer == null) {
                // Create the native ad view
                LinearLayout parent = (LinearLayout) findViewById(R.id.maincontainer);
                secondaryContainer = NativeAdController.instance.createContainer(this);
                ViewGroup.LayoutParams params = secondaryContainer.getLayoutParams();
                // Weight 0 keeps the controller's width and height so the bar takes no spare
                // space. Index 3 requires maincontainer to hold at least three children already.
                LinearLayout.LayoutParams internal = new LinearLayout.LayoutParams(params.width, params.height, 0);
                parent.addView(secondaryContainer, 3, internal);
            }
            secondaryContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets native ads and detaches the bar. The parent check allows a bar that is already
     * detached, and null afterwards makes the next add build a new one.
     */
    private void removeSecondaryBar() {
        if (secondaryContainer != null) {
            NativeAdController.instance.reset();
            if (secondaryContainer.getParent() != null) {
                ViewGroup parent = (ViewGroup) secondaryContainer.getParent();
                parent.removeView(secondaryContainer);
            }
            secondaryContainer = null;
        }
    }

    private void showSecondaryBar() {
        // Shows native ads only when ads are allowed; creation follows the depth rule of
        // addSecondaryBar.
        if (PremiumState.adsAllowed()) {
            addSecondaryBar();
            NativeAdController.instance.show(this, secondaryContainer);
        }
    }

    /**
     * Always false.
     */
    public static boolean isLegacyLayout() {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The tab request and skip flag are read before the intent is handled; the onResume that
        // follows applies pendingTab and honors skipCallScreen.
        super.onNewIntent(intent);
        selectTabFromIntent(intent);
        skipCallScreen = intent.getBooleanExtra("skip.call.screen", false);
        handleIntent(intent);
    }

    /**
     * Accepts indexes 0 to 4 only. Example: select.to 2 sets pendingTab to 2 and returns true; 5,
     * or a missing extra read as -1, returns false.
     */
    private boolean selectTabFromIntent(Intent intent) {
        if (intent != null) {
            int index = intent.getIntExtra("select.to", -1);
            if (index >= 0 && index < 5) {
                pendingTab = index;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onSearchRequested() {
        int tab;
        // The tab comes from the action bar on phones and from TabletTabs mapped through tabIndex
        // on large layouts; index 3 is contacts.
        if (!AppSettings.isLargeLayout()) {
            tab = getActionBar().getSelectedNavigationIndex();
        } else {
            tab = ElderixTabsMain.tabIndex(tabletTabs.getSelectedTab());
        }
        if (tab != 3) {
            // search only on the contacts tab
            return false;
        }
        return super.onSearchRequested();
    }

    /**
     * Tried in order: search, tktn view links, the call button, tel, sms, then a contact carried
     * in the intent. Each handled case returns so later ones are skipped, and a tktn link that is
     * not handled falls through to the rest.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Uri uri = intent.getData();

        if (StringUtils.areEqual(action, Intent.ACTION_SEARCH)) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The search query is forwarded asynchronously as ntf.dd.srch under key q, for
            // whichever listener handles searches.
            String message = MessageDispatcher.instance.createBunchWith("q", query);
            MessageDispatcher.instance.notifyAsync(this, "ntf.dd.srch", message);
            return;
        } else if (StringUtils.areEqual(action, Intent.ACTION_VIEW)) {
            boolean processed = false;
            if (uri != null && StringUtils.areEqual(uri.getScheme(), "tktn")) {
                String host = uri.getHost();
                if (host != null) {
                    if (host.equals("invite")) {
                        String type = uri.getQueryParameter("type");
                        ContactActions.inviteSmsFrom(this);
                        processed = true;
                    } else if (host.equals("promo")) {
                        String campaign = uri.getQueryParameter("code");
                        // A promo link without a code is not consumed and falls through.
                        if (campaign != null) {
                            PremiumState.sendMessage(campaign);
                            processed = true;
                        }
                    } else if (host.equals("secret")) {
                        // Each key in the query is stored with the first decoded value
                        // getQueryParameter returns for it. The link counts as handled even
                        // without a query.
                        String query = uri.getQuery();
                        if (query != null) {
                            String[] pairs = query.split("&");
                            for (String pair : pairs) {
                                String[] kv = pair.split("=");
                                String value = uri.getQueryParameter(kv[0]);
                                AppSettings.instance.setScreenSetting(kv[0], value);
                            }
                        }
                        processed = true;
                    } else if (host.equals("sip-user")) {
                        final String sipU = uri.getQueryParameter("u");
                        final String sipP = uri.getQueryParameter("p");
                        // Both u and p must be non-empty, and the user must confirm before any
                        // credentials change. A link missing either is not consumed.
                        if (StringUtils.isEmpty(sipU) || StringUtils.isEmpty(sipP)) {
                            log.info("Missing username/password");
                        } else {
                            AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(this);
                            builder.setMessage("Sign in to the calling account as " + sipU + "?");
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    XmppService xmppService = ElderixApplication.getXmppService();
                                    AccountSession world = xmppService.findWorldByType(AccountType.SipElderix);
                                    // An existing SipElderix world is updated in place, marked
                                    // dirty only if the username changed, then saved and
                                    // restarted. Without one, a new dirty account is added and
                                    // started.
                                    if (world != null) {
                                        Account2 ca = world.login;
                                        String originalU = ca.getUsername();
                                        ca.setUsername(sipU);
                                        ca.setPassword(sipP);
                                        ca.setEmail(null);
                                        ca.setDirty(!StringUtils.areEqual(originalU, sipU));
                                        AccountManager2.INSTANCE.save();
                                        xmppService.startWorldsAsync();
                                    } else {
                                        Account2 newCA = new AccountInfoImpl(sipU, sipP);
                                        newCA.setDirty(true);
                                        AccountManager2.INSTANCE.addAccount(newCA);
                                        xmppService.startWorld(newCA);
                                    }
                                }
                            });
                            builder.show();
                            processed = true;
                        }
                    } else if (host.equals("backtoreg")) {
                        // backtoreg is consumed without doing anything.
                        processed = true;
                    }
                }
            }
            if (processed) {
                return;
            }
        }

        // The call button only switches to the dialpad tab.
        if (StringUtils.areEqual(action, Intent.ACTION_CALL_BUTTON)) {
            selectTab(0);
            return;
        } else if (uri != null && StringUtils.areEqual(uri.getScheme(), "tel")) {
            boolean processed;
            // The tel URI is kept in the static DialerFragment.pendingDialUri; here only the
            // dialpad tab is selected.
            DialerFragment.pendingDialUri = uri;
            selectTab(0);
            processed = true;
            if (processed) {
                return;
            }
        }

        // we're here if action isn't processed
        if (uri != null && StringUtils.areEqual(uri.getScheme(), "sms")) {
            String number = uri.getSchemeSpecificPart();
            String message = intent.getStringExtra("sms_body");
            PhoneNumber2 phone = new PhoneNumber2(number, "");
            ContactBunch contact = ContactManager.INSTANCE.getContactFor(phone);
            if (contact != null) {
                selectTab(2);
                contact.selectByAddress(phone);
                ContactActions cc = new ContactActions(this, contact);
                cc.setSkipPicker(true);
                cc.openChatFor(message);
                return;
            }
        }

        // Returns when the intent carries no contact.
        ContactBunch potential = ContactActions.contactFromIntent(intent);
        if (potential == null) {
            return;
        }

        String fromJid = ContactActions.fromJidOf(intent);
        String activeUsername = ContactActions.activeUsernameOf(intent);
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the fixed-id notification before the chat opens.
        mgr.cancel(5530974);
        potential.selectContactPoint(fromJid, activeUsername);
        ContactActions cc = new ContactActions(this, potential);
        // When the intent names an active username that matches a world, the chat uses that
        // world's host account.
        if (activeUsername != null) {
            AccountSession world = ElderixApplication.getXmppService().findWorld(activeUsername);
            if (world != null) {
                cc.setAccount(world.host);
            }
        }
        cc.setSkipPicker(true);
        cc.openChat();
    }

    /**
     * Returns to the base view. Large layouts pop one entry only when more than one exists, while
     * phones clear the stack entirely.
     */
    @Override
    public final void initViews() {
        if (AppSettings.isLargeLayout()) {
            FragmentManager fragMgr = getFragmentManager();
            if (fragMgr.getBackStackEntryCount() > 1) {
                fragMgr.popBackStack();
            }
        } else {
            clearBackStack();
        }
    }

    /**
     * Static so that code without an activity reference can clear the flag on the live instance.
     */
    public static void resetSkipCallScreen() {
        if (current != null) {
            current.skipCallScreen = false;
        }
    }

    /**
     * Runs queued tasks in FIFO order on the calling thread until the queue is empty. It returns
     * at once while paused, leaving the tasks for onPostResume.
     */
    private void drainPending() {
        if (paused) {
            return;
        }
        while (true) {
            Runnable pending = pendingActions.poll();
            if (pending == null) {
                return;
            }
            pending.run();
        }
    }

    private void enqueue(Runnable runnable) {
        pendingActions.offer(runnable);
        drainPending();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The four request codes are rebroadcast asynchronously as camera-response with rq, res
        // and data. All other codes go to FacebookManager, and super runs in both cases.
        if (requestCode == 2010 ||
                requestCode == 2009 ||
                requestCode == 2012 ||
                requestCode == 2011) {
            String message = MessageDispatcher.instance.createBunchWith(
                    "rq", requestCode,
                    "res", resultCode,
                    "data", data
            );
            MessageDispatcher.instance.notifyAsync(this, "camera-response", message);
        } else {
            FacebookManager.INSTANCE.handleActivityResult(this, requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps tab types to the tab order built in onCreate; any other type gives -1.
     */
    public static int tabIndex(TabType type) {
        switch (type) {
        case DIALPAD: return 0;
        case CALLS: return 1;
        case MESSAGES: return 2;
        case CONTACTS: return 3;
        case FAVORITES: return 4;
        default: return -1;
        }
    }

    /**
     * A negative index is ignored. On large layouts, callers must keep the index between 0 and 4,
     * because any other value maps to a null type.
     */
    public final void selectTab(int index) {
        if (index < 0) {
            return;
        }
        if (!AppSettings.isLargeLayout()) {
            getActionBar().setSelectedNavigationItem(index);
        } else {
            TabType type = null;
            switch (index) {
            case 0:
                type = TabType.DIALPAD;
                break;
            case 1:
                type = TabType.CALLS;
                break;
            case 2:
                type = TabType.MESSAGES;
                break;
            case 3:
                type = TabType.CONTACTS;
                break;
            case 4:
                type = TabType.FAVORITES;
                break;
            }
            tabletTabs.select(type);
        }
    }

    public final boolean hasSingleBackStackEntry() {
        return getFragmentManager().getBackStackEntryCount() == 1;
    }

    /**
     * Refreshes the CallHistory notifications, then cancels the fixed-id unread notification.
     */
    public final void clearUnreadNotification() {
        CallHistory.INSTANCE.refreshNotifications();
        NotificationManager notMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notMan.cancel(5530975);
    }

    /**
     * The messages badge shows unread chats; the calls badge shows unread calls plus voicemails,
     * so 2 calls and 1 voicemail give 3. Missing badges are skipped.
     */
    final void refreshBadges() {
        if (messagesBadge != null) {
            int unread = CallHistory.INSTANCE.getUnreadChats();
            messagesBadge.setBadgeLevel(unread);
        }
        if (callsBadge != null) {
            int unread = CallHistory.INSTANCE.getUnreadCalls() + CallHistory.INSTANCE.getUnreadVoicemails();
            callsBadge.setBadgeLevel(unread);
        }
    }

    public final void promptRateIfNeeded(boolean end) {
        long currentTime = System.currentTimeMillis();
        // 604800000 ms is seven days since first run.
        boolean rateLimitReached = currentTime - AppSettings.instance.getFirstRunTimestamp() >= 604800000L;
        if (!AppSettings.instance.appRated && rateLimitReached) {
            int rateThreshold = 20;
            // The prompt appears if end is true, or at 20 sent messages, or at 15 received (20 * 3
            // / 4 in integer math).
            boolean showRate = end || AppSettings.instance.getSentMessages() >= rateThreshold ||
                    AppSettings.instance.getReceivedMessages() >= rateThreshold * 3 / 4;
            if (showRate) {
                AnalyticsTracker.instance.trackEvent("RateMe", end ? "call" : "texts");
                // Marked rated before the dialog shows, so it appears at most once, whichever
                // button is pressed.
                AppSettings.instance.markAppRated();
                // The dialog uses the current instance, which RateNowListener also receives to
                // start the store.
                ElderixTabsMain main = getInstance();
                AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(main);
                builder.setMessage(ServerConfig.INSTANCE.getRateThisAppDialogMessage());
                builder.setNegativeButton(R.string.dialog_button_cancel, new RateLaterListener(this, end));
                builder.setPositiveButton(R.string.ok, new RateNowListener(this, end, main));
                builder.create().show();
            }
        }
    }

    /**
     * Tears down the banner and the native bar; onAttached builds them again.
     */
    @Override
    public final void onDetached() {
        if (adContainer != null) {
            AdManager.INSTANCE.reset();
            if (adContainer.getParent() != null) {
                ViewGroup parent = (ViewGroup) adContainer.getParent();
                parent.removeView(adContainer);
            }
            adContainer = null;
        }
        removeSecondaryBar();
    }

    /**
     * Recreates and starts the banner when ads should show, then shows the native bar when ads are
     * allowed.
     */
    @Override
    public final void onAttached() {
        if (PremiumState.instance.shouldShowAds()) {
            if (adContainer == null) {
                // Create the adView
                LinearLayout adParent = (LinearLayout) findViewById(AppSettings.isLargeLayout() ? R.id.tablet_outer_frame : R.id.maincontainer);
                adContainer = AdManager.INSTANCE.createContainer(this);
                adParent.addView(adContainer, adParent.getChildCount());
            }
            adContainer.setVisibility(View.VISIBLE);
            AdManager.INSTANCE.start(this, adContainer, "home");
        }
        showSecondaryBar();
    }
}
