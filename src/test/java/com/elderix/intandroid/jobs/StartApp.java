package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.Backend;
import unnamed.XmlElement;

/**
 * README's start command, and the test of launching and staying connected: the app starts as Android starts
 * it, signed in to an account of the stand-in backend, and prints each screen it passes.
 */
@RunWith(AppProcess.class)
public class StartApp extends AppJob {
    private static final String EMAIL = System.getProperty("run.email", "ann@mail.example");
    private static final String PASSWORD = System.getProperty("run.password", "secret");
    private static final String NUMBER = System.getProperty("run.number", "+12125550101");

    @Test
    public void launchAndStayConnected() throws Exception {
        run = AppRun.signedIn(EMAIL, PASSWORD, NUMBER);
        ElderixTabsMain tabs = run.waitForScreen(ElderixTabsMain.class);
        assertEquals(5, tabs.getActionBar().getTabCount());
        run.waitUntil("the connection is ready", online(true));
        run.waitUntil("the notification says connected", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.notification().contains("Elderix connected");
            }
        });
        System.out.println("[run] notification: " + run.notification());

        // the server keeps tags in the app, each under its own name
        Backend.setTag(EMAIL, "campaign", "spring");
        Backend.setTag(EMAIL, "referrer", "bob");
        XmlElement campaign = Backend.getTag(EMAIL, "campaign", 10000);
        assertEquals("true", campaign.attributes.get("found"));
        assertEquals("spring", campaign.text);

        final List<String> states = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("com.elderix.service.xmpp.OFFLINE");
        filter.addAction("com.elderix.service.xmpp.ONLINE");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        Backend.dropConnections();
        run.waitUntil("the app went offline and connected again", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return states.indexOf("ONLINE") > states.indexOf("OFFLINE") && states.indexOf("OFFLINE") >= 0
                        && online(true).call();
            }
        }, 60000);
        System.out.println("[run] notification: " + run.notification());
        run.print();
    }

    private Callable<Boolean> online(final boolean online) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Backend.isOnline(EMAIL) == online && ElderixApplication.getXmppService().getUniverse().connected == online;
            }
        };
    }
}
