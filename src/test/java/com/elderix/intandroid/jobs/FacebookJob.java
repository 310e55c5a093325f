package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginChooseNumber;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginCongratulations;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginForm;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Backend;
import stubserver.Store;

/** Sign up and sign in with Facebook, through the sign-in stand-in. */
@RunWith(AppProcess.class)
public class FacebookJob extends AppJob {

    @Before
    public void setUp() {
        // the Facebook user the sign-in stand-in hands the app a token for
        System.setProperty("facebook.user.id", "1000123");
        System.setProperty("facebook.user.name", "Dee Park");
        System.setProperty("facebook.user.first_name", "Dee");
        System.setProperty("facebook.user.last_name", "Park");
        System.setProperty("facebook.user.email", "dee@mail.example");
        System.setProperty("facebook.user.gender", "female");
    }

    @Test
    public void signUpWithFacebook() throws Exception {
        run = AppRun.noAccount();
        run.waitForScreen(AmazonLoginStart.class);
        run.click("Log in with Facebook");
        run.waitForScreen(AmazonLoginChooseNumber.class);
        Store.Account account = Backend.account("dee@mail.example");
        assertEquals("1000123", account.fbId);
        run.waitForText("Continue");
        run.click("Continue");
        run.click("OK"); // the 911 notice, for Facebook accounts at this step
        run.waitForScreen(AmazonLoginCongratulations.class);
        run.click("Continue");
        ElderixTabsMain tabs = run.waitForScreen(ElderixTabsMain.class);
        assertEquals(5, tabs.getActionBar().getTabCount());
        assertEquals("+12125550100", account.number);
    }

    @Test
    public void signInWithFacebook() throws Exception {
        run = AppRun.noAccount();
        Store.Account account = Backend.account("dee@mail.example", "unused", "+12125550177");
        synchronized (Backend.lock()) {
            account.fbId = "1000123";
        }
        run.waitForScreen(AmazonLoginStart.class);
        run.clickLink("tkti://already_a");
        run.waitForScreen(AmazonLoginForm.class);
        run.click("Log in with Facebook");
        ElderixTabsMain tabs = run.waitForScreen(ElderixTabsMain.class);
        assertEquals(5, tabs.getActionBar().getTabCount());
        assertTrue(Backend.isOnline("dee@mail.example"));
        assertEquals("+12125550177", account.number);
    }
}
