package com.elderix.intandroid.jobs;

import com.elderix.intandroid.ElderixTabsMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Backend;

@RunWith(AppProcess.class)
public class AdsJob {
    private static final String EMAIL = "ann@mail.example";

    private AppRun run;

    @After
    public void tearDown() {
        if (run != null) {
            run.stop();
        }
    }

    @Test
    public void adsShow() throws Exception {
        run = AppRun.signedIn(EMAIL, "secret", "+12125550101");
        run.waitForScreen(ElderixTabsMain.class);
        run.pass(8000);
        run.print();
        for (String s : Backend.adTraffic()) System.out.println("[ad] " + s);
        run.screen(ElderixTabsMain.class).getActionBar().setSelectedNavigationItem(0);
        run.pass(8000);
        run.print();
        for (String s : Backend.adTraffic()) System.out.println("[ad] " + s);
    }
}
