package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elderix.intandroid.iap3.IAPDialog;
import com.elderix.intandroid.ui.settings.ConnectionSettings;
import com.elderix.intandroid.ui.settings.MainSettings;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Backend;
import unnamed.AppSettings;

/** Connection settings (Wi-Fi only, keep-alive, the blocked Wi-Fi networks). */
@RunWith(AppProcess.class)
public class ConnectionSettingsJob extends AppJob {

    @Test
    public void wifiOnlyDropsTheConnectionOnMobileData() throws Exception {
        run = SettingsRun.signedIn();
        SettingsRun.open(run, "Connection", ConnectionSettings.class);
        SettingsRun.tick(run, "Use Wi-Fi only");
        run.waitForText("Calls and messages stop on mobile data.");
        run.click("OK");
        assertTrue(SettingsRun.checked(run, "Use Wi-Fi only"));
        assertTrue(AppSettings.instance.isWifiOnly());
        // the device is on mobile data: the app lets its connection go
        run.waitUntil("the app went offline", SettingsRun.online(false));
        run.waitUntil("the notification says disconnected", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.notification().contains("Elderix is disconnected");
            }
        });

        SettingsRun.tick(run, "Use Wi-Fi only");
        assertFalse(SettingsRun.checked(run, "Use Wi-Fi only"));
        run.waitUntil("the app connected again", SettingsRun.online(true));
    }

    @Test
    public void cancellingWifiOnlyKeepsTheConnection() throws Exception {
        run = SettingsRun.signedIn();
        SettingsRun.open(run, "Connection", ConnectionSettings.class);
        SettingsRun.tick(run, "Use Wi-Fi only");
        run.waitForText("Calls and messages stop on mobile data.");
        run.click("Cancel");
        assertFalse(SettingsRun.checked(run, "Use Wi-Fi only"));
        assertFalse(AppSettings.instance.isWifiOnly());
        run.pass(2000);
        assertTrue(SettingsRun.online(true).call());
    }

    @Test
    public void keepAliveIntervalReachesTheServer() throws Exception {
        run = SettingsRun.legacy();
        SettingsRun.open(run, "Connection", ConnectionSettings.class);
        assertEquals("5:00", SettingsRun.value(run, "Keep-alive interval"));
        SettingsRun.slide(run, "Keep-alive interval", 60);
        assertEquals("2:00", SettingsRun.value(run, "Keep-alive interval"));
        assertEquals(120, AppSettings.instance.getKeepAliveSeconds());
        run.waitUntil("the server has the new keep-alive", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "120".equals(Backend.account(SettingsRun.EMAIL).keepAlive);
            }
        });
    }

    @Test
    public void blockedNetworksNeedPremium() throws Exception {
        run = SettingsRun.legacy();
        SettingsRun.open(run, "Connection", ConnectionSettings.class);
        run.click("Blocked Wi-Fi networks");
        run.waitForScreen(IAPDialog.class);
        run.print();
        SettingsRun.back(run);
        run.waitForScreen(ConnectionSettings.class);
        SettingsRun.back(run);
        run.waitForScreen(MainSettings.class);
    }
}
