package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elderix.intandroid.ElderixTabsMain;
import com.mopub.mobileads.MraidView;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Backend;

/**
 * Ads. The tabs ask the stand-in backend for a banner, show it through the ad SDK
 * stand-in the answer names (MoPub's MraidView), and report its impression; the dialpad tab keeps
 * room for it. An account without ads gets none.
 */
@RunWith(AppProcess.class)
public class AdsJob extends AppJob {
    private static final String EMAIL = "ann@mail.example";
    private static final String PASSWORD = "secret";
    private static final String NUMBER = "+12125550101";

    @Test
    public void bannerOnTabsAndDialpad() throws Exception {
        run = AppRun.signedIn(EMAIL, PASSWORD, NUMBER);
        final ElderixTabsMain tabs = run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("a banner shown and its impression reported", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Shop.banner(tabs) != null && reportOf(requestId("home"), "impr") != null;
            }
        }, 30000);
        assertTrue("the answer named the MoPub stand-in", reportOf(requestId("home"), "impr").contains("vendor=\"mopub\""));
        MraidView banner = Shop.banner(tabs);
        assertTrue(shadowOf(banner).getLastLoadDataWithBaseURL().data.contains("Placeholder ad of the mopub stand-in"));

        tabs.getActionBar().setSelectedNavigationItem(0);
        run.waitForText("Call");
        assertNotNull("the banner stays on the dialpad", Shop.banner(tabs));
        run.print();
    }

    @Test
    public void noBannerWithoutAds() throws Exception {
        Backend.start();
        Backend.account(EMAIL, PASSWORD, NUMBER);
        synchronized (Backend.lock()) {
            Backend.account(EMAIL).hostedRoute = false;
        }
        run = AppRun.signedIn(EMAIL, PASSWORD, NUMBER);
        ElderixTabsMain tabs = run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the connection is ready", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Backend.isOnline(EMAIL);
            }
        });
        run.pass(5000);
        tabs.getActionBar().setSelectedNavigationItem(0);
        run.pass(3000);
        assertNull("no banner ad requested", requestId("home"));
        assertNull("no banner shown", Shop.banner(tabs));
        run.print();
    }

    /** The id of the first ad request the app sent for this slot, or null. */
    private static String requestId(String slot) {
        for (String traffic : Backend.adTraffic()) {
            Matcher m = Pattern.compile("<ad type=\"request\" id=\"([^\"]+)\"[^>]* slot=\"" + slot + "\"").matcher(traffic);
            if (m.find()) {
                return m.group(1);
            }
        }
        return null;
    }

    /** The app's report of this action for this ad, or null. */
    private static String reportOf(String adId, String action) {
        for (String traffic : Backend.adTraffic()) {
            if (adId != null && traffic.contains("type=\"report\" id=\"" + adId + "\"")
                    && traffic.contains("<action name=\"" + action + "\"")) {
                return traffic;
            }
        }
        return null;
    }
}
