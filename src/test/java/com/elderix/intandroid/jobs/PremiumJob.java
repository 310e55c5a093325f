package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.InAppBillingService;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.bwiap.BWIAPDialog;
import com.elderix.intandroid.ui.settings.MainSettings;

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

    private AppRun run;

    @After
    public void tearDown() {
        if (run != null) {
            run.stop();
        }
    }

    @Test
    public void removeAds() throws Exception {
        run = signedIn();
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the connection is ready", online());
        run.pass(3000);
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        run.click("Remove ads");
        BWIAPDialog premium = run.waitForScreen(BWIAPDialog.class);
        run.waitForText("Buy now\n($2.99)");
        InAppBillingService.approveNextPurchase();
        run.click("Buy now\n($2.99)");
        storeScreen(premium);
        run.pass(3000);
        run.print();
        System.out.println("[test] hr=" + Backend.account(EMAIL).hostedRoute);
        run.click("\u274c");
        run.follow();
        run.pass(3000);
        run.print();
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

    private static Callable<Boolean> online() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Backend.isOnline(EMAIL);
            }
        };
    }
}
