package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.ui.TestUI;
import com.elderix.intandroid.ui.settings.MainSettings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Backend;
import stubserver.Store;
import unnamed.AppSettings;
import unnamed.ServerConfig;

/** The rate and update prompts, and the debug links (tktn://secret, tktn://sip-user, TestUI). */
@RunWith(AppProcess.class)
public class DebugJob extends AppJob {

    @Test
    public void updatePromptWhenTheServerOffersANewerVersion() throws Exception {
        run = AppRun.signedIn("ann@mail.example", "secret", "+12125550101");
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("signed in", () -> Backend.isOnline("ann@mail.example"));
        java.util.Map<String, String> values = new java.util.LinkedHashMap<>();
        values.put("version.latest", "9.9");
        values.put("version.whatsnew", "Faster calls.");
        Backend.pushConfig("ann@mail.example", "version", "e1", values);
        run.waitUntil("the app knows of the update", () -> ServerConfig.INSTANCE.hasUpdateAvailable());
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        ShadowSystemClock.advanceBy(Duration.ofHours(3)); // the app looks for updates every 2 hours
        run.back();
        run.waitForText("Faster calls.");
        run.click("OK");
        run.follow();
        assertTrue(run.history().toString(), run.history().contains(
                "android.intent.action.VIEW amzn://apps/android?p=com.elderix.intandroid"));
    }

    @Test
    public void ratePromptAfterAWeekAndTwentyTexts() throws Exception {
        // the device has a store app
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elderix.android"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(store, storeApp);
        run = AppRun.signedIn("ann@mail.example", "secret", "+12125550101");
        run.waitForScreen(ElderixTabsMain.class);
        // an install a week old that has sent 20 texts
        ReflectionHelpers.setField(AppSettings.instance, "firstRunTimestamp",
                System.currentTimeMillis() - Duration.ofDays(8).toMillis());
        for (int i = 0; i < 20; i++) {
            AppSettings.instance.incrementSentMessages();
        }
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        run.back();
        run.waitForText(ServerConfig.INSTANCE.getRateThisAppDialogMessage());
        run.click("OK");
        run.follow();
        assertTrue(AppSettings.instance.appRated);
        assertTrue(run.history().toString(), run.history().contains("android.intent.action.VIEW market://details?id=com.elderix.android"));
    }

    @Test
    public void secretLinkPointsTheAppAtAnotherServerName() throws Exception {
        run = AppRun.signedIn("ann@mail.example", "secret", "+12125550101");
        run.waitForScreen(ElderixTabsMain.class);
        run.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tktn://secret?srv=test&adlabels=on")));
        assertEquals("test", AppSettings.instance.getServerSetting());
        assertTrue(AppSettings.instance.isAdLabelsOn());
    }

    @Test
    public void sipUserLinkSignsInAsAnotherUser() throws Exception {
        run = AppRun.signedIn("ann@mail.example", "secret", "+12125550101");
        Backend.account("cid@mail.example", "right-pass", "+12125550133");
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("signed in as ann", () -> Backend.isOnline("ann@mail.example"));
        run.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("tktn://sip-user?u=cid@mail.example&p=right-pass")));
        run.waitForText("Sign in to the calling account as cid@mail.example?");
        run.click("OK");
        run.waitUntil("signed in as cid", () -> Backend.isOnline("cid@mail.example")
                && !Backend.isOnline("ann@mail.example"));
    }

    @Test
    public void testMenuForTestAccounts() throws Exception {
        Store.Account tester = Backend.account("qa@mail.example", "pass", "+12125550199");
        synchronized (Backend.lock()) {
            tester.guid = "00000000-0000-0000-0000-000000000001";
        }
        run = AppRun.signedIn("qa@mail.example", "pass", "+12125550199");
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("signed in", () -> Backend.isOnline("qa@mail.example"));
        run.pass(1000);
        run.menu(1669);
        run.waitForScreen(TestUI.class);
    }
}
