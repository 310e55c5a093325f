package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginChooseNumber;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginRegForm;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginStart;
import com.elderix.intandroid.ui.RegistrationPopupDialog;
import com.elderix.intandroid.ui.login.NewAccount;
import com.elderix.intandroid.ui.login.WelcomeScreen;
import com.elderix.intandroid.ui.settings.AccountStatus;
import com.elderix.intandroid.ui.settings.MainSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.Backend;
import unnamed.AccountManager2;
import unnamed.AccountType;
import unnamed.AppSettings;
import unnamed.PresenceMode;

/** Job 7: legacy accounts: Google sign-in, convert a legacy account, manage it. */
@RunWith(AppProcess.class)
public class LegacyJob extends AppJob {

    @Test
    public void signInWithAGoogleAccountOfTheDevice() throws Exception {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("bob@gmail.example", "com.google"));
        run = AppRun.noAccount();
        Backend.account("bob@gmail.example", "app-pass", "+12125550160");
        run.waitForScreen(AmazonLoginStart.class);
        run.startActivity(new Intent(RuntimeEnvironment.getApplication(), WelcomeScreen.class));
        run.click("Sign in with Google");
        run.waitForText("bob@gmail.example"); // the device's Google accounts
        run.click("bob@gmail.example");
        run.waitForScreen(NewAccount.class);
        run.type(R.id.passwordField, "app-pass");
        run.click(R.id.newaccount_ok);
        run.waitForScreen(ElderixTabsMain.class);
        assertEquals(AccountType.Google, AccountManager2.INSTANCE.getAccounts().get(0).getType());
        assertTrue(!AppSettings.instance.isNewTktnAccount());
        run.waitUntil("signed in", () -> Backend.isOnline("bob@gmail.example"));
    }

    @Test
    public void manageALegacyAccount() throws Exception {
        run = AppRun.signedInGoogle("bob@gmail.example", "app-pass", "+12125550160");
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("signed in", () -> Backend.isOnline("bob@gmail.example"));
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        run.click("bob@gmail.example");
        run.waitForScreen(AccountStatus.class);
        run.clickInRow("Away", R.id.checkbox);
        run.pass(1000);
        run.print();
        assertEquals(PresenceMode.Away, AccountManager2.INSTANCE.getAccounts().get(0).getPresence());
    }

    @Test
    public void convertALegacyAccount() throws Exception {
        run = AppRun.signedInGoogle("bob@gmail.example", "app-pass", "+12125550160");
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("signed in", () -> Backend.isOnline("bob@gmail.example"));
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        run.click("Convert your account");
        run.waitForScreen(RegistrationPopupDialog.class); // why to convert
        run.click("❌");
        run.waitForScreen(AmazonLoginRegForm.class);
        run.type(R.id.first_name, "Bob").type(R.id.last_name, "Gray").type(R.id.email, "bob@mail.example")
                .type(R.id.password, "new-pass");
        run.click("Male");
        run.click("Register");
        run.click("OK"); // the 911 notice
        run.waitForScreen(AmazonLoginChooseNumber.class);
        assertEquals(AccountType.SipElderix, AccountManager2.INSTANCE.getAccounts().get(0).getType());
        assertTrue(AppSettings.instance.accountMovedSip);
        assertEquals("new-pass", Backend.account("bob@mail.example").password);
    }
}
