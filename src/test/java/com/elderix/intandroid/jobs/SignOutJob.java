package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Notification;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.ui.settings.MainSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import unnamed.AppSettings;
import unnamed.SessionState;

/**
 * Sign out from the menu, the settings and the notification: the app stops its service and
 * ends its process (libexit), so each test runs in a process of its own and passes when that
 * process ends, with status 0, after the app stopped its service.
 */
@RunWith(AppProcess.class)
public class SignOutJob extends AppJob {
    private static final String STOPPED = "[device] the app stops its service .service.XmppService";

    @Test
    @AppProcess.EndsProcess(printed = {"[run] sign out from the menu", STOPPED})
    public void signOutFromTheMenu() throws Exception {
        run = AppRun.signedInGoogle("bob@gmail.example", "app-pass", "+12125550160"); // the menu item is legacy only
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the connection is ready", () -> ElderixApplication.getXmppService().getUniverse().connected);
        System.out.println("[run] sign out from the menu");
        run.menu(4001);
        awaitExit();
    }

    @Test
    @AppProcess.EndsProcess(printed = {"[run] sign out from the settings", STOPPED})
    public void signOutFromTheSettings() throws Exception {
        run = AppRun.signedIn("ann@mail.example", "secret", "+12125550101");
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the connection is ready", () -> ElderixApplication.getXmppService().getUniverse().connected);
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        System.out.println("[run] sign out from the settings");
        run.click("Sign out");
        awaitExit();
    }

    @Test
    @AppProcess.EndsProcess(printed = {"[run] sign out from the notification", STOPPED})
    public void signOutFromTheNotification() throws Exception {
        run = AppRun.signedIn("ann@mail.example", "secret", "+12125550101");
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the notification says connected", () -> run.notification().contains("Elderix connected"));
        Notification n = Shadows.shadowOf(ElderixApplication.getXmppService()).getLastForegroundNotification();
        assertEquals("Sign out", n.actions[0].title.toString());
        System.out.println("[run] sign out from the notification");
        n.actions[0].actionIntent.send();
        awaitExit();
    }

    /** Lets the app run; it must end this process before the wait is over. */
    private void awaitExit() {
        run.waitUntil("the signed-out state is kept", () -> AppSettings.instance.getSignInState() != SessionState.SIGNED_IN);
        run.pass(10000);
        fail("the app did not end its process");
    }
}
