package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.android.vending.billing.InAppBillingService;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginCongratulations;
import com.elderix.intandroid.bwiap.BWIAPDialog;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Backend;
import stubserver.Store;

/** Buy a US number; unless the store (the billing stand-in) is paid, no number is bought. */
@RunWith(AppProcess.class)
public class BuyNumberJob extends AppJob {

    @Test
    public void unpaidPurchaseBuysNoNumber() throws Exception {
        Store.Account account = buyNumberScreen();
        run.click("$1.99");
        // the store's purchase screen opens and answers: not bought
        run.waitUntil("the store's purchase screen came and went", () -> run.follow() instanceof BWIAPDialog
                && run.history().contains("BuyActivity"));
        run.pass(2000);
        // no number: the screen still offers it and cannot be left (a cancelled store purchase is silent)
        run.waitForText("Buy now");
        assertEquals(BWIAPDialog.class, run.follow().getClass());
        assertNull(account.number);
        assertEquals(0.0, account.paidCredits, 0);
    }

    /** Paid: the number is bought, and the Congratulations screen shows it once. */
    @Test
    public void paidPurchaseBuysNumber() throws Exception {
        Store.Account account = buyNumberScreen();
        InAppBillingService.approveNextPurchase();
        run.click("$1.99");
        run.waitForScreen(AmazonLoginCongratulations.class);
        Shop.handledOnce(run, 1);
        assertNotNull(account.number);
    }

    /** Starts signed in to an account that must buy a number, on the screen that sells it. */
    private Store.Account buyNumberScreen() throws Exception {
        System.setProperty("play.billing.products", "us.number=$1.99");
        Backend.start();
        Store.Account account = Backend.account("hal@mail.example", "pass", null);
        synchronized (Backend.lock()) {
            account.buyPhone = true;
        }
        run = AppRun.signedIn("hal@mail.example", "pass", null);
        run.waitForScreen(BWIAPDialog.class);
        run.waitForText("$1.99");
        return account;
    }
}
