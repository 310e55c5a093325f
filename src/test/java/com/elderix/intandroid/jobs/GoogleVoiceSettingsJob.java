package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.call2.LiveCall2;
import com.elderix.intandroid.ui.login.NewAccount;
import com.elderix.intandroid.ui.settings.MainSettings;
import com.elderix.intandroid.ui.settings.gv.GVCountrySelector;
import com.elderix.intandroid.ui.settings.gv.GoogleVoiceSettings;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.Backend;
import unnamed.AppSettings;

/** For legacy Google accounts: the Google Voice home country and area code, the default account. */
@RunWith(AppProcess.class)
public class GoogleVoiceSettingsJob extends AppJob {
    private static final String BOB = "+14155550199";
    private static final String CAT = "cat@gmail.example";

    @Test
    public void homeCountryAndAreaCode() throws Exception {
        run = SettingsRun.legacy();
        SettingsRun.open(run, "Google Voice", GoogleVoiceSettings.class);
        assertEquals("none", SettingsRun.value(run, "Home Area Code"));

        run.click("Home Country");
        run.waitForScreen(GVCountrySelector.class);
        run.click("Canada");
        run.waitForScreen(GoogleVoiceSettings.class);
        assertEquals("ca (1)", SettingsRun.value(run, "Home Country"));
        assertEquals("ca", AppSettings.instance.getCountry());

        run.click("Home Area Code");
        SettingsRun.typeInDialog(run, "415");
        run.click("OK");
        assertEquals("415", SettingsRun.value(run, "Home Area Code"));
        assertEquals("415", AppSettings.instance.getAreaCode());
        SettingsRun.back(run);
        run.waitForScreen(MainSettings.class);
        SettingsRun.back(run);
        run.waitForScreen(ElderixTabsMain.class);

        // a local number dialed on the dialpad is called in the home area code
        SettingsRun.dial(run, "5550199");
        System.out.println("[run] tap the call button");
        run.screen().findViewById(R.id.dialer_call_button).performClick();
        run.waitForScreen(LiveCall2.class);
        run.waitForText("On a call");
        run.click(R.id.call_hangup);
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the call logged at the stand-in", () -> !Backend.callLog(SettingsRun.EMAIL).isEmpty());
        assertEquals(BOB, Backend.callLog(SettingsRun.EMAIL).get(0).to);
    }

    @Test
    public void defaultAccount() throws Exception {
        // the legacy premium products on sale, and a second Google account on the device
        Backend.setCatalogue("premium.year|premium|Premium (1 year)|$9.99|0");
        System.setProperty("play.billing.products", "premium.year=$9.99");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(CAT, "com.google"));
        run = SettingsRun.legacy();
        Backend.account(CAT, "cat-pass", "+12125550170");

        // premium (the free trial the server offers) lets a second Google account in
        run.menu(4003);
        Shop.freeTrial(run);
        run.waitForScreen(ElderixTabsMain.class);
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        run.click("Add Google account");
        run.waitForText(CAT);
        run.click(CAT);
        run.waitForScreen(NewAccount.class);
        run.type(R.id.passwordField, "cat-pass");
        run.click(R.id.newaccount_ok);
        run.waitUntil("both accounts signed in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Backend.isOnline(CAT) && Backend.isOnline(SettingsRun.EMAIL)
                        && ElderixApplication.getXmppService().hasMultipleGoogleWorlds();
            }
        });
        run.waitForScreen(ElderixTabsMain.class).selectTab(0);
        SettingsRun.open(run, "Google Voice", GoogleVoiceSettings.class);
        assertTrue(SettingsRun.checked(run, "Always ask"));
        SettingsRun.tick(run, CAT);
        assertTrue(SettingsRun.checked(run, CAT));
        assertFalse(SettingsRun.checked(run, "Always ask"));
        assertFalse(SettingsRun.checked(run, SettingsRun.EMAIL));
        SettingsRun.back(run);
        run.waitForScreen(MainSettings.class);
        SettingsRun.back(run);
        run.waitForScreen(ElderixTabsMain.class);

        // a call goes out from the default account, without asking which
        SettingsRun.dial(run, "2125550199");
        System.out.println("[run] tap the call button");
        run.screen().findViewById(R.id.dialer_call_button).performClick();
        run.waitForScreen(LiveCall2.class);
        run.waitForText("On a call");
        run.click(R.id.call_hangup);
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the call logged at the stand-in", () -> !Backend.callLog(CAT).isEmpty());
        assertEquals("+12125550199", Backend.callLog(CAT).get(0).to);
        assertTrue(Backend.callLog(SettingsRun.EMAIL).isEmpty());
    }

    @Test
    public void areaCodeTakesThreeDigitsOnly() throws Exception {
        run = SettingsRun.legacy();
        SettingsRun.open(run, "Google Voice", GoogleVoiceSettings.class);
        run.click("Home Area Code");
        SettingsRun.typeInDialog(run, "41555");
        run.click("OK");
        assertEquals("415", SettingsRun.value(run, "Home Area Code"));
        assertEquals("415", AppSettings.instance.getAreaCode());
    }
}
