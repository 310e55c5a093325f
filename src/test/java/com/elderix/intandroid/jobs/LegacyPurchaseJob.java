package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.iap3.IAPDialog;
import com.elderix.intandroid.ui.settings.MainSettings;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Backend;
import unnamed.AccountManager2;
import unnamed.AppSettings;
import unnamed.PremiumState;

/**
 * Premium of a legacy (Google) account, bought on IAPDialog, claimed, tried for free or
 * given by a promotion link (tktn://promo). Only the server's expirations open the premium
 * features: a second Google account in the settings is one.
 */
@RunWith(AppProcess.class)
public class LegacyPurchaseJob extends AppJob {
    private static final String EMAIL = "bob@gmail.example";
    private static final String PASSWORD = "app-pass";
    private static final String NUMBER = "+12125550160";

    /** Unpaid, the store cancels the purchase and the server holds nothing to claim: premium stays closed. */
    @Test
    public void unpaidKeepsPremiumClosed() throws Exception {
        run = signedInGoogle();
        assertNull("a second Google account needs premium", settingsShow("Add Google account"));

        run.menu(4003);
        IAPDialog premium = run.waitForScreen(IAPDialog.class);
        run.waitForText("Premium (1 year)($9.99)");
        run.waitForText("No ads (1 year)($2.99)");
        run.waitForText("Supporter (1 year)($19.99)");
        Shop.clickButton(run, "Premium (1 year)($9.99)");
        Shop.storeScreen(run, premium);
        Shop.clickButton(run, "Reclaim Subscription");
        run.pass(3000);
        assertNull("nothing bought", run.find("Your purchases"));
        assertFalse(PremiumState.instance.isPremiumActive());
        assertEquals(0, Backend.account(EMAIL).premiumUntil);

        leave();
        assertNull(settingsShow("Add Google account"));
    }

    /** The free trial the server offers: premium for 14 days, and the features it opens. */
    @Test
    public void freeTrialOpensPremium() throws Exception {
        run = signedInGoogle();
        run.menu(4003);
        run.waitForScreen(IAPDialog.class);
        run.waitForText("You may try out Premium features for free for 14 days.");
        Shop.clickButton(run, "Free Trial");
        run.waitForText("Premium valid until");
        assertTrue(Backend.account(EMAIL).trialUsed);
        assertTrue(PremiumState.instance.isPremiumActive());

        leave();
        assertNotNull(settingsShow("Add Google account"));
    }

    /** A promotion link with a code the server does not know gives nothing. */
    @Test
    public void unknownPromoCodeGivesNothing() throws Exception {
        run = signedInGoogle();
        run.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tktn://promo?code=SPRING50")));
        run.pass(3000);
        assertFalse(PremiumState.instance.isPremiumActive());
        assertFalse(Backend.account(EMAIL).trialUsed);
        assertNull(settingsShow("Add Google account"));
    }

    /**
     * Starts a legacy install signed in to a Google account, the stand-in selling the legacy
     * premium products and the Play Store pricing them.
     */
    private AppRun signedInGoogle() throws Exception {
        Backend.setCatalogue("premium.year|premium|Premium (1 year)|$9.99|0;"
                + "noads.year|noads|No ads (1 year)|$2.99|0;supporter|support|Supporter (1 year)|$19.99|0");
        System.setProperty("play.billing.products", "premium.year=$9.99,noads.year=$2.99,supporter=$19.99");
        Backend.start();
        Backend.account(EMAIL, PASSWORD, NUMBER);
        AppSettings.instance.setNewTktnSetting(false);
        AccountManager2.INSTANCE.addGoogleAccount(EMAIL, PASSWORD);
        AppRun run = AppRun.noAccount();
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("signed in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Backend.isOnline(EMAIL);
            }
        });
        return run;
    }

    /** Opens the settings from the tabs, looks for this entry, and goes back to the tabs. */
    private Object settingsShow(String entry) {
        run.menu(2002);
        MainSettings settings = run.waitForScreen(MainSettings.class);
        run.waitForText("Add Facebook account");
        Object found = run.find(entry);
        settings.onBackPressed();
        run.waitForScreen(ElderixTabsMain.class);
        return found;
    }

    /**
     * Leaves the premium screen for the tabs. Not by the back key: its handling first offers the
     * banner ad if one could show, and under Robolectric the tabs' window below stays shown.
     */
    private void leave() {
        run.screen(IAPDialog.class).finish();
        run.waitForScreen(ElderixTabsMain.class);
    }
}
