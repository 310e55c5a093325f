package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonAddNumberForm;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginChooseNumber;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginCongratulations;
import com.elderix.intandroid.amzlogin.loginscreens.InactiveConfirmedScreen;
import com.elderix.intandroid.amzlogin.loginscreens.InactiveUnconfirmedScreen;
import com.elderix.intandroid.ui.settings.MainSettings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Backend;
import stubserver.Store;
import unnamed.AccountManager2;

/** Confirm or change the email, reactivate an inactive account, verify one's own number by SMS. */
@RunWith(AppProcess.class)
public class AccountStatesJob extends AppJob {

    @Test
    public void confirmOrChangeTheEmail() throws Exception {
        Backend.start();
        Store.Account account = Backend.account("eve@mail.example", "pass", null);
        synchronized (Backend.lock()) {
            account.mustConfirm = true;
            account.emailValidated = false;
        }
        run = AppRun.signedIn("eve@mail.example", "pass", null);
        run.waitForScreen(InactiveUnconfirmedScreen.class);

        run.click(R.id.resend_confirm_email);
        run.waitForText("Confirmation email sent.");
        assertTrue(lastMail().contains("eve@mail.example"));

        run.click(R.id.change_email);
        run.type(R.id.new_email, "eve.new@mail.example");
        run.click("Submit");
        run.waitForText("eve.new@mail.example");
        assertEquals("eve.new@mail.example", account.email);
        assertEquals("eve.new@mail.example", AccountManager2.INSTANCE.getAccounts().get(0).getUsername());
        assertTrue(lastMail().contains("eve.new@mail.example"));

        Backend.confirmEmail("eve.new@mail.example"); // the user follows the mailed link
        run.waitForScreen(AmazonLoginChooseNumber.class);
    }

    @Test
    public void reactivateAnInactiveAccount() throws Exception {
        Backend.start();
        // an inactive account has given up its number
        Store.Account account = Backend.account("fay@mail.example", "pass", null);
        synchronized (Backend.lock()) {
            account.mainValidated = "inactive";
        }
        run = AppRun.signedIn("fay@mail.example", "pass", null);
        run.waitForScreen(InactiveConfirmedScreen.class);
        run.click(R.id.proceed);
        run.waitForScreen(AmazonLoginChooseNumber.class);
        run.waitForText("Continue");
        run.click("Continue");
        run.waitForScreen(AmazonLoginCongratulations.class);
        run.click("Continue");
        run.waitForScreen(ElderixTabsMain.class);
        assertEquals("true", account.mainValidated);
        assertEquals("+12125550100", account.number);
    }

    @Test
    public void verifyOwnNumberBySmsCode() throws Exception {
        run = AppRun.signedIn("gil@mail.example", "pass", "+12125550150");
        run.waitForScreen(ElderixTabsMain.class);
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        run.click("Link your phone number");
        run.waitForScreen(AmazonAddNumberForm.class);
        run.type(R.id.phone_number, "(646) 555-0199");
        run.click("Verify");
        run.waitForText("Done");
        Store.Outgoing sms = Backend.outbox().get(Backend.outbox().size() - 1);
        assertEquals("+16465550199", sms.to);
        String code = sms.text.replaceAll("\\D", "");
        run.type(R.id.verification_code, code);
        run.click("Done");
        run.waitForScreen(MainSettings.class);
        Store.Account account = Backend.account("gil@mail.example");
        assertEquals("+16465550199", account.verifiedPhone);
        assertTrue(account.smsValidated);
    }

    private static String lastMail() {
        List<Store.Outgoing> out = Backend.outbox();
        return out.get(out.size() - 1).toString();
    }
}
