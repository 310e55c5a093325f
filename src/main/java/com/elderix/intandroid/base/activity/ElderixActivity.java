/*
 * Base for support-library screens that forwards two app-wide signals to overridable hooks: a
 * dispatcher notification, which also sets universeReady, reaches onUniverseCreated, and two
 * broadcast actions reach onOnline. Listeners are registered in onCreate and removed in onDestroy.
 * Every resume acquires and every pause releases ServiceRefCounter, and resume also shows the PIN
 * lock screen when the app stayed in the background longer than the configured duration. When the
 * user leaves the app and a subclass enables isLockOnBackground, a delayed check after pause
 * records an "app-to-bg" event if no screen holds the counter.
 */
package com.elderix.intandroid.base.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ui.settings.AppLock;

import unnamed.AdController;
import unnamed.AnalyticsTracker;
import unnamed.AppSettings;
import unnamed.EventListener2;
import unnamed.MessageDispatcher;
import unnamed.EventTracker2;
import unnamed.KeyValueMap;
import unnamed.ServiceRefCounter;
import unnamed.UiThreads;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ElderixActivity extends FragmentActivity {
    static final Logger logger = LoggerFactory.getLogger(ElderixActivity.class.getSimpleName());

    /**
     * Starts false for each instance, so onCreate registers exactly once per activity object and
     * onDestroy knows whether there is anything to remove.
     */
    private boolean receiversRegistered = false;
    /**
     * Set true by the dispatcher listener before onUniverseCreated runs; nothing here clears it.
     */
    protected boolean universeReady;

    /**
     * Set by onUserLeaveHint, cleared on every resume, and read in onPause to tell leaving the app
     * apart from moving to another screen.
     */
    private boolean leftApp = false;

    protected void onStart() {
        super.onStart();
        AnalyticsTracker.instance.trackActivity(this);
    }

    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        if (!receiversRegistered) {
            receiversRegistered = true;
            MessageDispatcher.instance.register(unifiedListener, "lololoUnidiez!1", null);
            // The same receiver is registered under two filters, so both actions reach onOnline;
            // the single unregisterReceiver in onDestroy removes both registrations.
            registerReceiver(onlineReceiver, new IntentFilter("com.elderix.service.xmpp.ONLINE"));
            registerReceiver(onlineReceiver, new IntentFilter("com.elderix.service.EMPTY_UNIVERSE_CREATED"));
        }
    }

    protected void onResume() {
        super.onResume();

        leftApp = false;

        // Balanced by release in onPause, so the counter is held only while some screen is
        // resumed.
        ServiceRefCounter.INSTANCE.acquire();

        // check lock screen
        if (AppSettings.instance.isPinLocked()) {

            long timeout = AppSettings.instance.getPinDurationMillis();
            long current = System.currentTimeMillis();

            // A zero background time means none is recorded, so no lock appears. Example: a
            // duration of 60000 ms with the app backgrounded at 1000000 and resumed at 1070000
            // gives 70000 > 60000, so AppLock starts and the time is reset to 0 so the next resume
            // does not start it again.
            if (ElderixApplication.lastBackgroundTime > 0 && (current - ElderixApplication.lastBackgroundTime) > timeout) {
                startActivity(new Intent(this, AppLock.class));

                // clear the background time
                ElderixApplication.lastBackgroundTime = 0;
            }
        }
    }

    private final BroadcastReceiver onlineReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            onOnline();
        }
    };

    /**
     * These hooks are empty by default; subclasses override them to react to the broadcasts.
     * The listeners here call them.
     */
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

    /**
     * Defaults to false, so the delayed background check in onPause runs only in subclasses that
     * override this.
     */
    protected boolean isLockOnBackground() {
        return false;
    }

    protected void onPause() {
        super.onPause();

        ServiceRefCounter.INSTANCE.release();

        if (leftApp && isLockOnBackground()) {
            // check after a delay whether the app is still in use
            UiThreads.instance.postToUiDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!ServiceRefCounter.INSTANCE.isInUse()) {
                        EventTracker2.instance.track(ElderixApplication.getAppContext(), "app-to-bg");
                    }
                }
            }, 2000);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        leftApp = true;

        super.onUserLeaveHint();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        if (receiversRegistered) {
            receiversRegistered = true;
            MessageDispatcher.instance.unregister(unifiedListener, "lololoUnidiez!1");
            try {
                // Any exception from unregistering, such as the receiver not being registered, is
                // swallowed so teardown continues to super.onDestroy.
                unregisterReceiver(onlineReceiver);
            } catch (final Exception e) {

            }
        }
        super.onDestroy();
    }

    /**
     *  Handle the back button clicks only if allowed 
     */
    public void onBackPressed() {
        // While AdController.canShowAds() returns false, back presses are ignored entirely, before
        // allowBackPress is consulted.
        if (!AdController.canShowAds()) {
            return;
        }

        // check for back handling
        if (allowBackPress()) {
            super.onBackPressed();
        }
    }

    /**
     * @return the status to allow back press
     */
    protected boolean allowBackPress() {
        return true;
    }

    /**
     * Does nothing for a null activity or when no view has focus, since there is then no window
     * token to hide the keyboard from.
     */
    public static void hideKeyboard(Activity a) {
        if (a != null) {
            final InputMethodManager mgr = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr != null && a.getCurrentFocus() != null) {
                mgr.hideSoftInputFromWindow(a.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

}
