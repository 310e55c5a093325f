package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginChooseNumber;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginCongratulations;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginRegForm;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginStart;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Backend;
import stubserver.Store;

/** Sign up with email, choose a number by area code, reach the tabs. */
@RunWith(AppProcess.class)
public class SignUpJob extends AppJob {

    @Test
    public void signUpWithEmailThenChooseANumberByAreaCode() throws Exception {
        run = AppRun.noAccount();
        run.waitForScreen(AmazonLoginStart.class);
        run.click("Sign up with email");
        run.waitForScreen(AmazonLoginRegForm.class);
        run.type(R.id.first_name, "Bea").type(R.id.last_name, "Stone")
                .type(R.id.email, "bea@mail.example").type(R.id.password, "pass1234");
        run.click("Female");
        run.click("Register");
        run.click("OK"); // the 911 notice
        run.waitForScreen(AmazonLoginChooseNumber.class);
        run.waitForText("Continue"); // a number of the backend's default area code is suggested
        run.click("Choose a different number");
        run.type(R.id.area_code, "415");
        run.waitForText("(415) 555-0101");
        run.clickRow(1);
        run.click("Get Number");
        run.waitForScreen(AmazonLoginCongratulations.class);
        run.waitForText("Your number is (415) 555-0101");
        run.click("Continue");
        ElderixTabsMain tabs = run.waitForScreen(ElderixTabsMain.class);
        assertEquals(5, tabs.getActionBar().getTabCount());

        Store.Account account = Backend.account("bea@mail.example");
        assertEquals("+14155550101", account.number);
        assertEquals("Bea", account.firstName);
        assertEquals("pass1234", account.password);
    }
}
