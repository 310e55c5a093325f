package com.elderix.intandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.android.vending.billing.InAppBillingService;
import com.elderix.intandroid.service.XmppService;

import org.robolectric.Robolectric;

/**
 * The app as a device hosts it, for runs under Robolectric (robolectric.properties names it): a
 * bind or start of the app's own service creates it and hands its binder over, as Android does
 * (Robolectric alone hands in none), and the device's Play Store is the billing stand-in.
 */
public class HostedApplication extends ElderixApplication {
    private XmppService xmppService;

    @Override
    public void onCreate() {
        final Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(billing));
        super.onCreate();
    }

    @Override
    public ComponentName startService(Intent intent) {
        final ComponentName name = super.startService(intent);
        if (ownService(intent)) {
            xmppService().onStartCommand(intent, 0, 1);
        }
        return name;
    }

    /** Says when the app stops its own service: a run that ends the process shows it in its output. */
    @Override
    public boolean stopService(Intent intent) {
        if (ownService(intent)) {
            System.out.println("[device] the app stops its service " + intent.getComponent().getShortClassName());
        }
        return super.stopService(intent);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (ownService(intent)) {
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    xmppService().onBind(intent));
        }
        return super.bindService(intent, connection, flags);
    }

    private boolean ownService(Intent intent) {
        return intent.getComponent() != null && XmppService.class.getName().equals(intent.getComponent().getClassName());
    }

    private XmppService xmppService() {
        if (xmppService == null) {
            xmppService = Robolectric.buildService(XmppService.class).create().get();
        }
        return xmppService;
    }
}
