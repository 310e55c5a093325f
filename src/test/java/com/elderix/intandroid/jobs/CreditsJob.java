package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.LowCreditsActivity;
import com.elderix.intandroid.R;
import com.elderix.intandroid.bwiap.BWIAPDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Backend;

/**
 * Buy or earn calling credits. The credits screen (BWIAPDialog) lists the stand-in's
 * catalogue at the Play Store's prices; the store takes payment only when the test approves it,
 * and only a receipt the stand-in backend accepts changes the balance.
 */
@RunWith(AppProcess.class)
public class CreditsJob extends AppJob {
    private static final String EMAIL = "ann@mail.example";
    private static final String PASSWORD = "secret";
    private static final String NUMBER = "+12125550101";

    /** A low-credit push opens the notice; its button opens the credits screen, where a paid purchase credits the account. */
    @Test
    public void lowCreditThenBuyCredits() throws Exception {
        run = Shop.signedIn(EMAIL, PASSWORD, NUMBER);
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the connection is ready", online());
        Backend.setCredits(EMAIL, 0.2, 0);
        Backend.lowCredit(EMAIL, "+14155550123", "Buy credits", "Earn credits", "Not now");
        run.waitForScreen(LowCreditsActivity.class);
        run.waitForText("Your balance is 0.20.");
        run.click("Buy credits");
        BWIAPDialog credits = run.waitForScreen(BWIAPDialog.class);
        run.waitForText("100 credits");
        run.waitForText("Buy now\n($0.99)");
        run.waitForText("500 credits");
        run.waitForText("0.20");

        InAppBillingService.approveNextPurchase();
        run.click("Buy now\n($0.99)");
        Shop.storeScreen(run, credits);
        waitForBalance(credits, "1.20");
        Shop.handledOnce(run, 0);
        assertEquals(1.2, Backend.account(EMAIL).paidCredits, 0.001);
        run.print();
    }

    /** The store's purchase screen ends unpaid: nothing is sent, the balance stays. */
    @Test
    public void unpaidPurchaseBuysNothing() throws Exception {
        run = Shop.signedIn(EMAIL, PASSWORD, NUMBER);
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the connection is ready", online());
        Backend.setCredits(EMAIL, 3, 0);
        run.menu(4009);
        BWIAPDialog credits = run.waitForScreen(BWIAPDialog.class);
        waitForBalance(credits, "3.00");
        run.waitForText("Buy now\n($4.99)");

        run.click("Buy now\n($4.99)");
        Shop.storeScreen(run, credits);
        run.pass(2000);
        run.screen(BWIAPDialog.class);
        waitForBalance(credits, "3.00");
        assertEquals(3.0, Backend.account(EMAIL).paidCredits, 0.001);
        assertNull("no error shown for a cancelled purchase", run.find("problem with your purchase"));
        assertNotNull(run.find("Buy now\n($4.99)"));
        run.print();
    }

    /** An offer shows under its own heading; Earn now opens the stand-in's offer wall for this device. */
    @Test
    public void earnCredits() throws Exception {
        Backend.setCatalogue("credits.100|credits|100 credits|$0.99|1.00;ern.crds|offer|Free credits|$0.00|0|Earn free credits");
        run = Shop.signedIn(EMAIL, PASSWORD, NUMBER);
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the connection is ready", online());
        run.menu(4009);
        run.waitForScreen(BWIAPDialog.class);
        run.waitForText("Earn free credits");

        run.click("Earn now");
        run.follow();
        String wall = run.history().get(run.history().size() - 1).replaceFirst("^android.intent.action.VIEW ", "");
        assertTrue(wall, wall.contains("deviceModel=" + Build.MODEL) && wall.contains("deviceOSVersion=" + Build.VERSION.RELEASE));
        assertEquals(200, ((HttpURLConnection) new URL(wall).openConnection()).getResponseCode());
    }

    private void waitForBalance(final BWIAPDialog screen, final String balance) {
        run.waitUntil("balance " + balance, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return balance.equals(((TextView) screen.findViewById(R.id.balance_text)).getText().toString());
            }
        });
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
