/*
 * Shows a purchase screen for one PurchaseMode, listing in-app items, the credit balance and
 * server-supplied heading and disclaimer text. The mode comes from the "mode" intent extra written
 * by launch and is cached in the mode field. It picks the title, which views are visible and which
 * item groups buildRows keeps. onCreate wires the views, shows a placeholder balance, registers
 * balanceListener and changeListener, then asks CreditManager for status and item info.
 * queryInventory stores the items and asks the billing manager for details, whose onDetailsLoaded
 * callback rebuilds rows and views through refreshList; onStart binds that manager and onDestroy
 * unregisters and unbinds everything.
 */
package com.elderix.intandroid.bwiap;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.amzlogin.AmazonLoginBaseActivity;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginChooseNumber;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginCongratulations;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.EntitlementsPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.AdapterViewPair;
import unnamed.AnalyticsTracker;
import unnamed.AppFont;
import unnamed.AsyncCallback;
import unnamed.BunchListener;
import unnamed.EventListener2;
import unnamed.ConnectionEvent;
import unnamed.CreditManager;
import unnamed.DialogBuilders;
import unnamed.MessageDispatcher;
import unnamed.EventTracker2;
import unnamed.FacebookManager;
import unnamed.InAppBillingListener;
import unnamed.InAppBillingManager;
import unnamed.IapItem;
import unnamed.IapItemAdapter;
import unnamed.KeyValueMap;
import unnamed.ListItem;
import unnamed.ListenerHolder;
import unnamed.PurchaseFlow;
import unnamed.PurchaseMode;
import unnamed.ServerConfig;
import unnamed.StringUtils;
import unnamed.UserSettings;
import unnamed.VoiceContact;

public class BWIAPDialog extends AmazonLoginBaseActivity implements InAppBillingListener {
    private IapItemAdapter adapter;
    /**
     * Mixed list of ListItem headers or separators and IapItem entries; the adapter built in
     * onCreate holds this same list, so buildRows and clearRows change it in place rather than
     * replacing it.
     */
    private final List<Object> rows = new ArrayList<Object>();
    private AdapterViewPair inlineList;
    private TextView balanceText;
    private TextView creditsDetailText;
    TextView creditsHeadingText;
    TextView disclaimerText;
    private TextView aboutCreditsText;
    TextView creditsErrorText;

    /**
     * Null until queryInventory gets a result, and reset to null by onNewIntent; buildRows sorts
     * it in place.
     */
    List<VoiceContact> purchases;

    /**
     * Set through setAnyClicked and reported, with the time since openedAt, in onDestroy for the
     * two credit modes.
     */
    private boolean anyClicked = false;
    private long openedAt = 0;

    /**
     * Null until currentMode first runs, which onCreate does early; allowBackPress, onDestroy and
     * the listeners read the field directly, and onNewIntent may change it.
     */
    PurchaseMode mode = null;

    /**
     * Runs on every "crdt-blnc-rcvd" event, registered in onCreate. In initial-credits mode, each
     * balance update either moves on to choosing a number or shows the shortfall message.
     */
    private final EventListener2 balanceListener = new EventListener2() {
        @Override
        public void onNotify(final KeyValueMap keyValues, String eventId) {
            // The listener is registered for this event only, but the id is still checked before
            // the bunch is read.
            if (StringUtils.areEqual(eventId, "crdt-blnc-rcvd")) {
                String balance = (String) keyValues.get("crdt-blnc-key");
                String detail = (String) keyValues.get("crdt-detail-key");
                showBalance(balance, detail);
                // Each balance update also records the current free and paid credit amounts as
                // analytics properties.
                EventTracker2.instance.trackWithMixpanel(BWIAPDialog.this, new String[]{"credits-free", "" + CreditManager.getFreeCredits().doubleValue()});
                EventTracker2.instance.trackWithMixpanel(BWIAPDialog.this, new String[]{"credits-paid", "" + CreditManager.getPaidCredits().doubleValue()});

                // In initial-credits mode every balance update repeats the check, so buying enough
                // credits moves the user on to choosing a number.
                if (getMode(BWIAPDialog.this).isInitialCredits()) {
                    if (CreditManager.hasEnoughForNumber()) {
                        // has enough credits to pick out the number, launch choose number then
                        startActivity(new Intent(BWIAPDialog.this, AmazonLoginChooseNumber.class));
                    } else {
                        creditsErrorText.setText("You do not have enough credits to choose a number. Please buy some credits");
                        creditsErrorText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Static entry point used by the anonymous listener; it resolves the mode lazily, like every
     * other currentMode caller.
     */
    public static PurchaseMode getMode(BWIAPDialog dialog) {
        return dialog.currentMode();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This activity is passed as both context and billing listener, so onDetailsLoaded and
        // onPurchased are called here; pending purchases are resubmitted only after binding.
        InAppBillingManager.INSTANCE.bind(this, this);
        InAppBillingManager.INSTANCE.resubmitPending();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the dialog comes back each time the screen returns without
        // outbound service; its OK button closes the screen.
        if (!UserSettings.instance.isOutboundSelected()) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage("You have not signed up for outbound calling service. ");
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            b.create().show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected boolean allowBackPress() {
        // Back is refused in buy-phone mode, matching the hidden close button set up at the end of
        // onCreate.
        if (mode == PurchaseMode.MODE_BUY_PHONE)
            return false;
        return super.allowBackPress();
    }

    @Override
    protected final boolean isLockOnBackground() {
        return false;
    }

    /**
     * Reads the extra as an enum constant name, so it must match a PurchaseMode name exactly or
     * valueOf throws; with no extra the screen falls back to MODE_CREDITS. For example launch(ctx,
     * MODE_PREMIUM, null) stores "MODE_PREMIUM", which comes back here as MODE_PREMIUM.
     */
    private PurchaseMode currentMode() {
        if (mode != null)
            return mode;
        String name = getIntent().getStringExtra("mode");
        if (name != null) {
            mode = PurchaseMode.valueOf(name);
        } else {
            mode = PurchaseMode.MODE_CREDITS;
        }
        return mode;
    }

    @Override
    protected final String getTitleText() {
        String title;
        switch (currentMode()) {
            case MODE_CREDITS:
            case MODE_INITIAL_CREDITS:
            case MODE_CREDITS_EARN:
                title = "Credits Balance";
                break;
            case MODE_EXTRAS:
                title = "Subscriptions";
                break;
            case MODE_PREMIUM:
                title = "Remove ads";
                break;
            case MODE_BUY_PHONE:
                title = "Buy US phone #";
                break;
            default:
                // Any other constant gets a title chosen by whether the mode counts as a credit
                // mode.
                title = currentMode().isCreditMode() ?  "Credits Balance" : "Elderix Premium";
                break;
        }
        return title;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.amz_purchase_credits);

        DialogBuilders.applyTypeface(this, findViewById(android.R.id.primary), null);
        // Extras mode stretches the content area to full size with a grey gradient; onNewIntent
        // undoes this when switching to credits.
        if (currentMode() == PurchaseMode.MODE_EXTRAS) {
            LinearLayout contentArea = (LinearLayout) findViewById(android.R.id.primary);
            contentArea.setBackgroundResource(R.drawable.grey_top_gradient);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            contentArea.setLayoutParams(layoutParams);
        }

        openedAt = System.currentTimeMillis();

        creditsErrorText = (TextView) findViewById(R.id.credits_error_top);
        balanceText = (TextView) findViewById(R.id.balance_text);
        balanceText.setTypeface(AppFont.semibold.getTypeface(this));

        creditsDetailText = (TextView) findViewById(R.id.credits_detail_text);
        creditsDetailText.setTypeface(AppFont.semibold.getTypeface(this));

        disclaimerText = (TextView)findViewById(R.id.disclaimer_text);
        creditsHeadingText = (TextView)findViewById(R.id.credits_heading);

        // Buy-phone mode shows its own about text instead of the credits description; both are
        // HTML with clickable links.
        String text = currentMode() == PurchaseMode.MODE_BUY_PHONE ?
                ServerConfig.INSTANCE.getAboutBuyPhoneWorld() : ServerConfig.INSTANCE.getCreditsAboutText();

        aboutCreditsText = (TextView) findViewById(R.id.about_credits_text);
        aboutCreditsText.setMovementMethod(LinkMovementMethod.getInstance());
        aboutCreditsText.setText(Html.fromHtml(text));

        // Non-credit modes hide the four credit views, and buy-phone mode then shows the about
        // text again, so these two blocks must stay in this order.
        if (!currentMode().isCreditMode()) {
            balanceText.setVisibility(View.GONE);
            aboutCreditsText.setVisibility(View.GONE);
            creditsHeadingText.setVisibility(View.GONE);
            disclaimerText.setVisibility(View.GONE);
        }

        if (currentMode() == PurchaseMode.MODE_BUY_PHONE) {
            aboutCreditsText.setVisibility(View.VISIBLE);
        }

        // purchases is still null here, so the first list holds at most the fallback message until
        // item details load.
        buildRows();

        adapter = new IapItemAdapter(this, rows);
        LinearLayout v = (LinearLayout) findViewById(R.id.inplace_list_container);
        // The pair links the adapter to a plain LinearLayout; refreshList fills that container by
        // hand from the adapter.
        inlineList = new AdapterViewPair(adapter, v);

        // Shows "[updating...]" at once, then sends an empty bunch straight to balanceListener so
        // the initial-credits check also runs at open, not only after a server push.
        showBalance((String) null, (String) null);
        MessageDispatcher.instance.notifySync(balanceListener, "crdt-blnc-rcvd", MessageDispatcher.instance.createBunch());
        // Later balances arrive with the push that refreshBilling asks for below.
        MessageDispatcher.instance.register(balanceListener, "crdt-blnc-rcvd", null);
        UserSettings.instance.addListener("CI-changed", changeListener);

        XmppService xmppService = ElderixApplication.getXmppService();
        // Both billing calls below reach the service's SIP world without null checks, so the
        // screen closes first if either is missing; the listeners registered above are still
        // removed in onDestroy.
        if (xmppService == null || xmppService.getSipWorld() == null) {
            finish();
            return;
        }
        refreshBilling();
        queryInventory();

        // track
        String modeLabel = "" + currentMode().ordinal();
        AnalyticsTracker.instance.trackEvent("Premium", null);

        // Buy-phone mode has no close button, and back is blocked too; other modes close into the
        // main tabs screen.
        if (currentMode() == PurchaseMode.MODE_BUY_PHONE) {
            hideCloseButton();
        } else {
            showCloseButton(null, new Runnable() {
                @Override
                public void run() {
                    ElderixApplication.startTabsMain(BWIAPDialog.this);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Row listeners and the balance listener are removed before analytics and unbinding, so no
        // late balance event reaches a destroyed screen.
        clearRows();
        MessageDispatcher.instance.unregisterAll(balanceListener);
        if (mode == PurchaseMode.MODE_CREDITS_EARN || mode == PurchaseMode.MODE_CREDITS) {
            // Age is in milliseconds; a screen opened 90000 ms earlier reports "peered-for" as
            // "90000".
            long age = System.currentTimeMillis() - openedAt;
            EventTracker2.instance.trackWithProperties(this, "credits-close",
                    new String[] { "clicked-any", "" + anyClicked, "peered-for", "" + age });
        }
        UserSettings.instance.removeListener(changeListener);
        InAppBillingManager.INSTANCE.unbind();
        super.onDestroy();
    }

    /**
     * Registered for "CI-changed" setting events and acts only in buy-phone mode while a phone
     * purchase is in progress.
     */
    private final BunchListener<UserSettings> changeListener = new BunchListener<UserSettings>() {
        @Override
        public void onEvent(String name, ConnectionEvent connectionEvent) {
            if (mode == PurchaseMode.MODE_BUY_PHONE && UserSettings.instance.isBuyingPhone()) {
                // With no device id yet the buy-phone screen is launched again, with an error
                // dialog as its failure action; otherwise the progress indicator is dismissed and
                // the congratulations screen opens.
                if (StringUtils.isEmpty(UserSettings.instance.getDeviceId())) {
                    launch(BWIAPDialog.this, PurchaseMode.MODE_BUY_PHONE, new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder b = new AlertDialog.Builder(BWIAPDialog.this);
                            b.setMessage(getString(R.string.buy_phone_open_error));
                            b.setPositiveButton(R.string.ok, null);
                            b.create().show();
                        }
                    });
                } else {
                    dismissProgress();
                    AmazonLoginCongratulations.launch(BWIAPDialog.this);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 5670 goes to the billing manager; every result, that one included,
        // then goes to the second result handler and the base class.
        if (requestCode == 5670) {
            InAppBillingManager.INSTANCE.onActivityResult(requestCode, resultCode, data);
        }
        FacebookManager.INSTANCE.handleActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks CreditManager for status; the balance arrives later as a "crdt-blnc-rcvd" event.
     */
    private static void refreshBilling() {
        ElderixApplication.getXmppService().getSipWorld().host.getService(CreditManager.class).requestStatus();
    }

    /**
     * Every view is recreated with no recycled view and inserted at its own index, so n adapter
     * rows give exactly n child views in the same order.
     */
    private void refreshList() {
        buildRows();
        // rebuild the inline list views from the adapter
        inlineList.container.removeAllViews();
        for (int i = 0; i < inlineList.adapter.getCount(); i++) {
            View view = inlineList.adapter.getView(i, null, inlineList.container);
            inlineList.container.addView(view, i);
        }
    }

    private void queryInventory() {
        // Asynchronous; the pair carries the item list first and a list of HTML strings second.
        ElderixApplication.getXmppService().getSipWorld().host.getService(CreditManager.class).fetchInfo(new AsyncCallback<Pair<List<VoiceContact>, List<String>>>() {
            @Override
            protected void handle(Pair<List<VoiceContact>, List<String>> result) {
                // On failure only a toast is shown, and purchases and the list keep their current
                // contents.
                if (result == null) {
                    ElderixApplication.showToast("Failed to retrieve in-app items", Toast.LENGTH_SHORT);
                    return;
                }
                purchases = result.first;
                // The list is not rebuilt here; it changes when the billing manager reports loaded
                // details through onDetailsLoaded.
                InAppBillingManager.INSTANCE.queryDetails(purchases);
                List<String> parts = result.second;
                // Index 0 holds the heading HTML and index 1 the disclaimer HTML; an empty or null
                // entry hides its view.
                if (parts != null && parts.size() > 0) {
                    String h = parts.get(0);
                    if (h != null && h.length() > 0) {
                        creditsHeadingText.setMovementMethod(LinkMovementMethod.getInstance());
                        creditsHeadingText.setText(Html.fromHtml(h));
                        creditsHeadingText.setVisibility(View.VISIBLE);
                    } else {
                        creditsHeadingText.setVisibility(View.GONE);
                    }
                    String dd = parts.get(1);
                    if (dd != null && dd.length() > 0) {
                        disclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
                        disclaimerText.setText(Html.fromHtml(dd));
                        disclaimerText.setVisibility(View.VISIBLE);
                    } else {
                        disclaimerText.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void clearRows() {
        // Unregisters the balance listener of the first ListenerHolder row it finds, then empties
        // the list that the adapter shares.
        for(Object r : rows) {
            if (r instanceof ListenerHolder) {
                MessageDispatcher.instance.unregister(((ListenerHolder) r).listener, "crdt-blnc-rcvd");
                break;
            }
        }
        rows.clear();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        Uri data = intent.getData();
        // A "tkti" view intent opens the entitlements popup; a "tkts" one turns an extras screen
        // into the credits screen in place.
        if (StringUtils.areEqual(action, Intent.ACTION_VIEW) && StringUtils.areEqual(data.getScheme(), "tkti")) {
            EntitlementsPopup.start(this);
        } else if (StringUtils.areEqual(action, Intent.ACTION_VIEW) && StringUtils.areEqual(data.getScheme(), "tkts")) {
            if (mode == PurchaseMode.MODE_EXTRAS) {
                // The mode changes before getTitleText runs below, so the new title reads "Credits
                // Balance".
                mode = PurchaseMode.MODE_CREDITS;

                LinearLayout contentArea = (LinearLayout) findViewById(android.R.id.primary);
                // Reverses the extras layout from onCreate: register background, fixed form width,
                // centred.
                contentArea.setBackgroundResource(R.drawable.register_bg);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        (int) (getResources().getDimension(R.dimen.reg_form_width)), FrameLayout.LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                contentArea.setLayoutParams(layoutParams);

                // Rebuilds the action bar title as a custom view, since the mode, and so the title
                // text, has changed.
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                    actionBar.setCustomView(R.layout.amz_login_title);
                    TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.title);
                    title.setTypeface(AppFont.ubuntuMedium.getTypeface(this));
                    title.setText(getTitleText());
                }
                showCloseButton(null, new Runnable() {
                    @Override
                    public void run() {
                        ElderixApplication.startTabsMain(BWIAPDialog.this);
                    }
                });

                // Shows the credit views that onCreate hid for the extras mode.
                balanceText.setVisibility(View.VISIBLE);
                aboutCreditsText.setVisibility(View.VISIBLE);
                creditsHeadingText.setVisibility(View.VISIBLE);
                disclaimerText.setVisibility(View.VISIBLE);

                showBalance((String) null, (String) null);
                // Clearing purchases makes refreshList show only the fallback row until the new
                // inventory and billing details arrive.
                purchases = null;
                refreshList();
                refreshBilling();
                queryInventory();
            }
        }
    }

    private void showBalance(String balance, String detailText) {
        // A null balance shows "[updating...]"; the detail line is hidden first and shown only
        // when balance and detail are both present in a credit mode, so showBalance("5.00", null)
        // shows the balance with no detail.
        String ss= balance;
        if (ss == null) {
            ss = "[updating...]";
        }
        balanceText.setMovementMethod(LinkMovementMethod.getInstance());
        balanceText.setText(Html.fromHtml(ss));
        creditsDetailText.setVisibility(View.GONE);
        if (balance != null && detailText != null && currentMode().isCreditMode()) {
            creditsDetailText.setMovementMethod(LinkMovementMethod.getInstance());
            creditsDetailText.setText(Html.fromHtml(detailText));
            creditsDetailText.setVisibility(View.VISIBLE);
        }
    }

    private void buildRows() {
        clearRows();
        if (purchases != null) {
            // Sorts the shared purchases list in place.
            Collections.sort(purchases, new Comparator<VoiceContact>() {
                @Override
                public int compare(VoiceContact alt1, VoiceContact alt2) {
                    return compareVoiceContacts(alt1, alt2);
                }
            });

            String group = null;

            boolean isFirst = true;

            for (VoiceContact item : purchases) {
                boolean visible = false;
                // Each mode keeps only its own groups; for example MODE_CREDITS keeps "credits"
                // and "offer", and MODE_INITIAL_CREDITS keeps just "credits".
                switch (currentMode()) {
                    case MODE_CREDITS:
                        visible = StringUtils.areEqual(item.group, "credits") ||
                                StringUtils.areEqual(item.group, "offer");
                        break;
                    case MODE_INITIAL_CREDITS:
                        visible = StringUtils.areEqual(item.group, "credits");
                        break;
                    case MODE_CREDITS_EARN:
                        visible = StringUtils.areEqual(item.group, "offer");
                        break;
                    case MODE_EXTRAS:
                        visible = StringUtils.areEqual(item.group, "call-subs-b") ||
                                StringUtils.areEqual(item.group, "call-subs");
                        break;
                    case MODE_PREMIUM:
                        visible = StringUtils.areEqual(item.group, "ads");
                        break;
                    case MODE_BUY_PHONE:
                        visible = StringUtils.areEqual(item.group, "pdid");
                        break;
                }
                if (visible) {
                    // Unstarred items, and every "pdid" item, get a titled separator each time the
                    // group changes. With the sorted groups credits, credits, offer this gives a
                    // credits separator, two items, an offer separator titled with that item's
                    // givenName, and one item.
                    if (!item.starred || item.group.equals("pdid")) {
                        if (!StringUtils.areEqual(group, item.group)) {
                            group = item.group;

                            String g;
                            if (StringUtils.areEqual("ads", group)) {
                                g = getString(R.string.remove_ads_title);
                            } else if (StringUtils.areEqual("credits", group)) {
                                g = getString(R.string.need_more_creadits_title);
                            } else if (StringUtils.areEqual("call-subs", group) || StringUtils.areEqual("call-subs-b", group) || StringUtils.areEqual("offer", group)) {
                                g = item.givenName;
                            } else {
                                g = "";
                            }

                            rows.add(new ListItem(g, R.layout.iap_item_separator));
                        }
                    } else if (!StringUtils.areEqual(group, item.givenName)) {
                        group = item.givenName;

                        if (!isFirst) {
                            rows.add(new ListItem("", R.layout.subs_item_separator));
                        }
                        String label =item.givenName != null ? item.givenName : "";
                        rows.add(new ListItem(label.toUpperCase(), R.layout.subs_item_header));
                        isFirst = false;
                    }

                    rows.add(new IapItem(item));

                    // After a starred item comes a blank separator, plus a second separator
                    // carrying formattedName when that is not empty.
                    if (item.starred && !item.group.equals("pdid")) {
                        rows.add(new ListItem("", R.layout.subs_item_separator));
                        if (!StringUtils.isEmpty(item.formattedName)) {
                            rows.add(new ListItem(item.formattedName, R.layout.subs_item_separator));
                        }
                    }
                }
            }
        }

        // When nothing is visible the list shows a single message, unless isHostedRoute is set, in
        // which case it can stay empty.
        if (rows.size() == 0 && !UserSettings.instance.isHostedRoute()) {
            if (mode == PurchaseMode.MODE_PREMIUM) {
                rows.add(new ListItem("Ads are removed.", R.layout.iap_item_separator));
            } else {
                rows.add(new ListItem("Not available at this time, please check back soon.", R.layout.iap_item_separator));
            }
        }
    }

    public static boolean setAnyClicked(BWIAPDialog dialog) {
        // The assignment's value is returned, so this always returns true.
        return dialog.anyClicked = true;
    }

    /**
     * Two starred items compare equal; otherwise groups order by sortKey. Collections.sort is
     * stable, so equal items keep their order.
     */
    static int compareVoiceContacts(VoiceContact alt1, VoiceContact alt2) {
        if (alt1.starred && alt2.starred) {
            return 0;
        }
        String s1 = sortKey(alt1.group);
        String s2 = sortKey(alt2.group);
        return s1.compareTo(s2);
    }

    /**
     * Keys sort as "a" (credits), "aa" (call-subs-b), "b" (ads), "c" (call-subs), then "z" for all
     * other groups; "a" comes before "aa" because it is a prefix.
     */
    static String sortKey(String group) {
        if (StringUtils.areEqual("call-subs-b", group))
            return "aa";
        if (StringUtils.areEqual("call-subs", group))
            return "c";
        if (StringUtils.areEqual("ads", group))
            return "b";
        if (StringUtils.areEqual("credits", group))
            return "a";
        return "z";
    }

    public static void launch(Context context, PurchaseMode mode, Runnable onError) {
        XmppService xmppService = ElderixApplication.getXmppService();
        // Buy-phone mode skips the network check and purchase preparation. Other modes show a
        // no-network alert on the main tabs screen, run onError and stop when the service exists
        // but its universe is inactive; with no service at all the check is skipped.
        if (mode != PurchaseMode.MODE_BUY_PHONE) {
            if (xmppService != null && !xmppService.isUniverseActive()) {
                String msg = context.getResources().getString(R.string.no_network_alert_text);
                // Fills the "{what}" placeholder in the shared no-network message.
                msg = msg.replace("{what}", "Can't open credits information");

                AlertDialog.Builder b = new AlertDialog.Builder(ElderixTabsMain.getInstance());
                b.setMessage(msg).setTitle(R.string.no_network_alert_title).setCancelable(true);
                b.setPositiveButton(R.string.ok, null);
                b.create().show();
                if (onError != null)
                    onError.run();
                return;
            }
            ElderixTabsMain.getInstance();
            PurchaseFlow.prepare();
        }

        Intent i = new Intent(context, BWIAPDialog.class);
        // Stores the enum name, which currentMode turns back into a PurchaseMode.
        i.putExtra("mode", mode.name());
        context.startActivity(i);
    }

    @Override
    public final void onDetailsLoaded() {
        refreshList();
    }

    @Override
    public final void onPurchased() {
        // Only extras mode reloads the inventory after a purchase; other modes do nothing here.
        if (mode == PurchaseMode.MODE_EXTRAS) {
            queryInventory();
        }
    }
}
