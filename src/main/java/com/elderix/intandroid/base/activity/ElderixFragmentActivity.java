/*
 * Uses the platform fragment manager and keeps the same notification, broadcast, ServiceRefCounter
 * and PIN-lock lifecycle as the support-library base activity. Two ad notifications are subscribed
 * on every resume and all are dropped in onPause through unregisterAll, so the action bar is
 * toggled only while the screen is in the foreground. Back navigation is gated first by the ad
 * controller and then by the fragment on top of the back stack when it implements Readiness.
 * initViews is declared for subclasses and is not called here.
 */
package com.elderix.intandroid.base.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ui.settings.AppLock;

import unnamed.AdController;
import unnamed.AppSettings;
import unnamed.EventListener2;
import unnamed.MessageDispatcher;
import unnamed.KeyValueMap;
import unnamed.Readiness;
import unnamed.ServiceRefCounter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for platform-fragment screens. It repeats ElderixActivity's receivers and PIN lock, and
 * also hides the action bar while the ad overlay is shown.
 */
public abstract class ElderixFragmentActivity extends Activity {

    static final Logger logger = LoggerFactory.getLogger(ElderixFragmentActivity.class.getSimpleName());

    private boolean receiversRegistered = false;
    /**
     * Set true when the dispatcher notification arrives, just before onUniverseCreated; never
     * cleared here.
     */
    protected boolean universeReady;

    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        if (!receiversRegistered) {
            receiversRegistered = true;
            MessageDispatcher.instance.register(unifiedListener, "lololoUnidiez!1", null);
            // One receiver under two filters, removed in a single unregisterReceiver call in
            // onDestroy.
            registerReceiver(onlineReceiver, new IntentFilter("com.elderix.service.xmpp.ONLINE"));
            registerReceiver(onlineReceiver, new IntentFilter("com.elderix.service.EMPTY_UNIVERSE_CREATED"));
        }
    }

    private final BroadcastReceiver onlineReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            onOnline();
        }
    };

    protected void onOnline() {}

    private final EventListener2 unifiedListener = new EventListener2() {

        @Override
        public final void onNotify(final KeyValueMap map, final String notification) {
            if (notification.equals("lololoUnidiez!1")) {
                universeReady = true;
                onUniverseCreated();
            }
        }
    };

    protected void onUniverseCreated() {}

    public abstract void initViews();

    protected void onResume() {
        super.onResume();

        // Registered on each resume and removed in onPause, which keeps registrations balanced
        // across repeated resume and pause cycles.
        MessageDispatcher.instance.register(adListener, "ntf.ad.vrl.shwn", null);
        MessageDispatcher.instance.register(adListener, "ntf.ad.vrl.hddn", null);

        ServiceRefCounter.INSTANCE.acquire();

        if (AppSettings.instance.isPinLocked()) {

            long timeout = AppSettings.instance.getPinDurationMillis();
            long current = System.currentTimeMillis();

            // Same rule as the support-library base: a recorded background time older than the PIN
            // duration starts AppLock, then the time is cleared to 0 so the lock is not shown
            // twice.
            if (ElderixApplication.lastBackgroundTime > 0 && (current - ElderixApplication.lastBackgroundTime) > timeout) {
                startActivity(new Intent(this, AppLock.class));

                // clear the background time
                ElderixApplication.lastBackgroundTime = 0;
            }
        }
    }

    protected void onPause() {
        ServiceRefCounter.INSTANCE.release();
        // Removes this listener for both ad notifications at once.
        MessageDispatcher.instance.unregisterAll(adListener);
        super.onPause();
    }

    protected void onDestroy() {
        if (receiversRegistered) {
            receiversRegistered = true;
            MessageDispatcher.instance.unregister(unifiedListener, "lololoUnidiez!1");
            try {
                unregisterReceiver(onlineReceiver);
            } catch (final Exception e) {

            }
        }
        super.onDestroy();
    }

    private final EventListener2 adListener = new EventListener2() {
        @Override
        public void onNotify(final KeyValueMap data, final String notifyId) {
            // getActionBar returns null when the theme has no action bar, in which case the
            // notification is ignored.
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                if (notifyId.equals("ntf.ad.vrl.shwn")) {
                    actionBar.hide();
                } else if (notifyId.equals("ntf.ad.vrl.hddn")) {
                    actionBar.show();
                }

            }
        }
    };

    public Fragment getCurrentFragment() {
        FragmentManager manager = getFragmentManager();
        // With an empty back stack, for example a root fragment added without addToBackStack,
        // there is no current fragment and back presses are allowed.
        if (manager.getBackStackEntryCount() == 0) {
            return null;
        }

        // The name of the top back-stack entry is used as the fragment tag, so a fragment is found
        // only when it was added with the same string as both its tag and its back-stack name;
        // otherwise this returns null.
        String tag = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
        return manager.findFragmentByTag(tag);
    }

    /**
     * Handle the back button clicks only if allowed
     */
    @Override
    public final void onBackPressed() {
        // Declared final, so subclasses change back behaviour through isBackAllowed or Readiness.
        // Presses are dropped while AdController.canShowAds() is false.
        if (!AdController.canShowAds()) {
            return;
        }

        if (isBackAllowed()) {
            try {
                // An exception from the framework's back handling is logged and swallowed instead
                // of crashing the screen.
                super.onBackPressed();
            } catch (final Exception e) {
                logger.warn("Android screwed up itself", e);
            }
        }
    }

    /**
     * Asks the current fragment, if it is a {@link Readiness}, whether back may be pressed.
     * 
     * @return the status to allow back press
     */
    public boolean isBackAllowed() {
        final Fragment current = getCurrentFragment();
        if (current == null) {
            return true;
        }
        // Fragments that do not implement Readiness never block back navigation.
        if (!(current instanceof Readiness)) {
            return true;
        }
        return ((Readiness) current).canGoBack();
    }

}
