package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingService;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.bwiap.BWIAPDialog;
import com.elderix.intandroid.ui.EntitlementsPopup;
import com.elderix.intandroid.ui.settings.MainSettings;
import com.mopub.mobileads.MraidView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Backend;
import stubserver.Store;

/**
 * Job 31: remove ads and calling plans, bought on BWIAPDialog's premium and subscription screens
 * from the settings; the plans the account holds show on EntitlementsPopup.
 */
@RunWith(AppProcess.class)
public class PremiumJob {
    private static final String EMAIL = "ann@mail.example";
    private static final String PASSWORD = "secret";
    private static final String NUMBER = "+12125550101";

    /** The stand-in's catalogue for the plan tests: one calling plan. */
    private static final String PLAN = "plan.us|call-subs|Unlimited US calling|$4.99|0";

    private AppRun run;

    @After
    public void tearDown() {
        if (run != null) {
            run.stop();
        }
    }

    /** Settings, Remove ads: bought and accepted, the banner goes and the offer leaves the settings. */
    @Test
    public void removeAds() throws Exception {
        run = signedIn();
        final ElderixTabsMain tabs = run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("a banner on the tabs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hasBanner(tabs);
            }
        }, 30000);
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        run.click("Remove ads");
        BWIAPDialog premium = run.waitForScreen(BWIAPDialog.class);
        run.waitForText("Buy now\n($2.99)");

        InAppBillingService.approveNextPurchase();
        run.click("Buy now\n($2.99)");
        storeScreen(premium);
        run.waitUntil("the purchase accepted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Backend.account(EMAIL).hostedRoute;
            }
        });
        run.click("\u274c");
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the banner gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !hasBanner(tabs);
            }
        });
        int traffic = Backend.adTraffic().size();
        run.pass(5000);
        assertFalse(hasBanner(tabs));
        assertEquals("no ad requested or reported since", traffic, Backend.adTraffic().size());
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        run.waitForText("Buy credits");
        assertNull("no Remove ads offer left", run.find("Remove ads"));
    }

    /** Settings, Calling plans: a plan bought runs, shows its end, and the popup tells the plans. */
    @Test
    public void buyCallingPlan() throws Exception {
        System.setProperty("stub.catalogue", PLAN);
        Backend.start();
        synchronized (Backend.lock()) {
            Backend.account(EMAIL, PASSWORD, NUMBER).inboundSelected = true;
        }
        run = signedIn();
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the connection is ready", online());
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        run.click("Calling plans");
        BWIAPDialog plans = run.waitForScreen(BWIAPDialog.class);
        run.waitForText("Unlimited US calling");
        run.waitForText("$4.99 for 30 days");

        InAppBillingService.approveNextPurchase();
        run.click("Unlimited US calling");
        storeScreen(plans);
        run.waitForText("Active until");
        assertTrue(Backend.account(EMAIL).plans.get("plan.us") > System.currentTimeMillis());

        run.clickLink("tkti://entitlements");
        run.waitForScreen(EntitlementsPopup.class);
        run.waitForText("outbound call minutes");
    }

    /** Tapping a plan that runs already buys nothing: the app says it is active. */
    @Test
    public void runningPlanNotBoughtAgain() throws Exception {
        System.setProperty("stub.catalogue", PLAN);
        Backend.start();
        Backend.account(EMAIL, PASSWORD, NUMBER);
        synchronized (Backend.lock()) {
            Backend.account(EMAIL).plans.put("plan.us", System.currentTimeMillis() + 86400000L);
        }
        run = signedIn();
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the connection is ready", online());
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        run.click("Calling plans");
        BWIAPDialog plans = run.waitForScreen(BWIAPDialog.class);
        run.waitForText("Active until");
        long endsAt = Backend.account(EMAIL).plans.get("plan.us");

        run.click("Unlimited US calling");
        run.waitForText("Your subscription is currently active.");
        run.pass(2000);
        assertNull("no purchase started", shadowOf(plans).getLastIntentSenderRequest());
        assertEquals(endsAt, (long) Backend.account(EMAIL).plans.get("plan.us"));
    }

    private static AppRun signedIn() throws Exception {
        Backend.start();
        StringBuilder products = new StringBuilder();
        for (Store.Product p : Backend.catalogue()) {
            products.append(products.length() == 0 ? "" : ",").append(p.sku).append('=').append(p.price);
        }
        System.setProperty("play.billing.products", products.toString());
        return AppRun.signedIn(EMAIL, PASSWORD, NUMBER);
    }

    private void storeScreen(final Activity screen) {
        run.waitUntil("the store's purchase screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(screen).getLastIntentSenderRequest() != null;
            }
        });
        run.follow();
    }

    /** Whether the tabs show a banner ad (the MoPub stand-in's view with an ad loaded). */
    private static boolean hasBanner(Activity screen) {
        return banner(screen.getWindow().getDecorView());
    }

    private static boolean banner(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof MraidView && shadowOf((MraidView) v).getLastLoadDataWithBaseURL() != null) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (banner(((ViewGroup) v).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static Callable<Boolean> online() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Backend.isOnline(EMAIL);
            }
        };
    }
}
