package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.ListView;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginChooseNumber;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginRegForm;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginStart;
import com.elderix.intandroid.ui.RegistrationPopupDialog;
import com.elderix.intandroid.ui.login.NewAccount;
import com.elderix.intandroid.ui.login.WelcomeScreen;
import com.elderix.intandroid.ui.messaging.MessagingActivity;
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
import unnamed.RecentMessagesFragment;

/** Legacy accounts: Google sign-in, convert a legacy account, manage it, text a Google contact. */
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

    /**
     * Bob texts Carol (carol@gmail.example), a Google contact of his roster, from the Contacts tab
     * (an empty text first, which sends nothing); her replies show in the open chat, on his
     * Messages tab and, while the app is in the background, as a notification; the chat re-opened
     * from the Messages tab shows all four in order.
     */
    @Test
    public void textAGoogleContact() throws Exception {
        Backend.start();
        Backend.account("carol@gmail.example", "carol-pass", null);
        Backend.account("bob@gmail.example", "app-pass", "+12125550160");
        Backend.addToRoster("bob@gmail.example", "carol@gmail.example");
        run = AppRun.signedInGoogle("bob@gmail.example", "app-pass", "+12125550160");
        ElderixTabsMain tabs = run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("signed in", () -> Backend.isOnline("bob@gmail.example"));
        run.pass(1500);
        MessagingJob.openChat(run, tabs, "carol@gmail.example");
        run.click(R.id.btnSend);
        run.pass(500);
        assertTrue(Backend.messages("carol@gmail.example").isEmpty());
        run.type(R.id.msgText, "Hi Carol").click(R.id.btnSend);
        MessagingJob.waitForRow(run, "Hi Carol");
        run.type(R.id.msgText, "Lunch at one?").click(R.id.btnSend);
        MessagingJob.waitForRow(run, "Lunch at one?");
        run.waitUntil("both texts at Carol's", () -> Backend.messages("carol@gmail.example").size() == 2);
        assertEquals("Lunch at one?", Backend.messages("carol@gmail.example").get(1).body);
        assertEquals("bob@gmail.example", Backend.messages("carol@gmail.example").get(1).from);

        Backend.chat("carol@gmail.example", "bob@gmail.example", "Sure");
        MessagingJob.waitForRow(run, "Sure");
        Screens.back(run);
        run.screen(ElderixTabsMain.class);
        tabs.selectTab(2);
        final ListView recents = Screens.list(Screens.fragment(tabs, RecentMessagesFragment.class));
        run.waitUntil("her reply on her row", () -> Screens.rows(recents).toString().contains("carol@gmail.example | « Sure"));
        run.print();
        assertEquals(1, Screens.rows(recents).size());

        Screens.home(run);
        run.pass(1500);
        Backend.chat("carol@gmail.example", "bob@gmail.example", "See you there");
        run.waitUntil("the message notification", () -> Screens.notification(5530974) != null);
        assertTrue(Screens.notifications().toString(), Screens.notifications().contains("carol@gmail.example: See you there"));
        Screens.tap(run, 5530974);
        run.waitForScreen(MessagingActivity.class);
        MessagingJob.waitForRow(run, "See you there");
        Screens.back(run);
        run.screen(ElderixTabsMain.class);
        run.pass(1500); // the app ignores a second chat action within a moment of the last
        Screens.clickRow(run, recents, "carol@gmail.example");
        run.waitForScreen(MessagingActivity.class);
        MessagingJob.waitForRow(run, "See you there");
        String thread = MessagingJob.thread(run).toString();
        run.print();
        assertTrue(thread, thread.indexOf("Hi Carol") < thread.indexOf("Lunch at one?")
                && thread.indexOf("Lunch at one?") < thread.indexOf("Sure") && thread.indexOf("Sure") < thread.indexOf("See you there"));
    }
}
