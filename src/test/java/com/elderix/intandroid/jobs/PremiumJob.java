package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.InAppBillingService;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.bwiap.BWIAPDialog;
import com.elderix.intandroid.ui.EntitlementsPopup;
import com.elderix.intandroid.ui.settings.MainSettings;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Backend;
import unnamed.UserSettings;

/**
 * Remove ads and calling plans, bought on BWIAPDialog's premium and subscription screens
 * from the settings; the plans the account holds show on EntitlementsPopup.
 */
@RunWith(AppProcess.class)
public class PremiumJob extends AppJob {
    private static final String EMAIL = "ann@mail.example";
    private static final String PASSWORD = "secret";
    private static final String NUMBER = "+12125550101";

    /** The stand-in's catalogue for the plan tests: one calling plan. */
    private static final String PLAN = "plan.us|call-subs|Unlimited US calling|$4.99|0";

    /** Settings, Remove ads: bought and accepted, the banner goes and the offer leaves the settings. */
    @Test
    public void removeAds() throws Exception {
        run = Shop.signedIn(EMAIL, PASSWORD, NUMBER);
        final ElderixTabsMain tabs = run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("a banner on the tabs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Shop.banner(tabs) != null;
            }
        }, 30000);
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        run.click("Remove ads");
        BWIAPDialog premium = run.waitForScreen(BWIAPDialog.class);
        run.waitForText("Buy now\n($2.99)");

        InAppBillingService.approveNextPurchase();
        run.click("Buy now\n($2.99)");
        Shop.storeScreen(run, premium);
        run.waitUntil("the purchase accepted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Backend.account(EMAIL).hostedRoute;
            }
        });
        Shop.handledOnce(run, 0);
        run.click("\u274c");
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the banner gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Shop.banner(tabs) == null;
            }
        });
        int traffic = Backend.adTraffic().size();
        run.pass(5000);
        assertNull(Shop.banner(tabs));
        assertEquals("no ad requested or reported since", traffic, Backend.adTraffic().size());
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        run.waitForText("Buy credits");
        assertNull("no Remove ads offer left", run.find("Remove ads"));
    }

    /** Settings, Calling plans: a plan bought runs, shows its end, and the popup tells an outbound-only account's plan. */
    @Test
    public void buyCallingPlan() throws Exception {
        Backend.setCatalogue(PLAN);
        run = Shop.signedIn(EMAIL, PASSWORD, NUMBER);
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the connection is ready", online());
        run.waitUntil("the profile names the extra services", plansInProfile());
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        run.click("Calling plans");
        BWIAPDialog plans = run.waitForScreen(BWIAPDialog.class);
        run.waitForText("Unlimited US calling");
        run.waitForText("$4.99 for 30 days");

        InAppBillingService.approveNextPurchase();
        run.click("Unlimited US calling");
        Shop.storeScreen(run, plans);
        run.waitForText("Active until");
        assertTrue(Backend.account(EMAIL).plans.get("plan.us") > System.currentTimeMillis());

        run.clickLink("tkti://entitlements");
        run.waitForScreen(EntitlementsPopup.class);
        run.waitForText("Calls out to any phone");
    }

    /** Tapping a plan that runs already buys nothing: the app says it is active. */
    @Test
    public void runningPlanNotBoughtAgain() throws Exception {
        Backend.setCatalogue(PLAN);
        synchronized (Backend.lock()) {
            Backend.account(EMAIL, PASSWORD, NUMBER).plans.put("plan.us", System.currentTimeMillis() + 86400000L);
        }
        run = Shop.signedIn(EMAIL, PASSWORD, NUMBER);
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the connection is ready", online());
        run.waitUntil("the profile names the extra services", plansInProfile());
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

    /** The settings list the calling plans once the profile the server pushes names extra services. */
    private static Callable<Boolean> plansInProfile() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserSettings.instance.getExtraServices() != null;
            }
        };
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
