/*
 * A base list screen that, on creation, subscribes a listener to MessageDispatcher under one fixed
 * key and a broadcast receiver to two service actions, then removes both on destroy. The listener
 * sets universeReady and calls the static onUniverseReady hook, and the receiver calls the static
 * onServiceStateChanged hook. From onResume to onPause the screen holds one ServiceRefCounter
 * acquisition. Back presses go through only when AdController.canShowAds returns true.
 */
package com.elderix.intandroid.base.activity;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import unnamed.AdController;
import unnamed.AnalyticsTracker;
import unnamed.EventListener2;
import unnamed.KeyValueMap;
import unnamed.MessageDispatcher;
import unnamed.ServiceRefCounter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ElderixListActivity extends ListActivity {

    static final Logger LOG = LoggerFactory.getLogger(ElderixListActivity.class.getSimpleName());
    /**
     * Guards registration, so onDestroy only unregisters after onCreate has registered.
     */
    private boolean receiversRegistered = false;

    /**
     * Starts false and is set to true only by UniverseReadyListener when the matching key arrives;
     * nothing shown resets it.
     */
    protected boolean universeReady;

    /**
     * Called when one of the registered service broadcasts is received.
     */
    protected static void onServiceStateChanged() {
        // nothing to do here
    }

    /**
     * Called when the universe ready message arrives.
     */
    protected static void onUniverseReady() {
        // nothing to do here
    }

    /**
     * Both inner objects keep a reference back to this activity, so they must be unregistered in
     * onDestroy.
     */
    private final EventListener2 messageListener = new UniverseReadyListener(this);

    private final BroadcastReceiver statusReceiver = new ServiceStateReceiver(this);

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.instance.trackActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!receiversRegistered) {
            receiversRegistered = true;
            MessageDispatcher.instance.register(messageListener, "lololoUnidiez!1", null);
            // The same receiver instance is registered under two filters; the single
            // unregisterReceiver call in onDestroy removes it for both.
            registerReceiver(statusReceiver, new IntentFilter("com.elderix.service.xmpp.ONLINE"));
            registerReceiver(statusReceiver, new IntentFilter("com.elderix.service.EMPTY_UNIVERSE_CREATED"));

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the release in onPause, so the count goes up by exactly one while this
        // screen is resumed.
        ServiceRefCounter.INSTANCE.acquire();
    }

    @Override
    protected void onPause() {
        ServiceRefCounter.INSTANCE.release();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (receiversRegistered) {
            receiversRegistered = true;
            MessageDispatcher.instance.unregister(messageListener, "lololoUnidiez!1");
            // unregisterReceiver throws if the receiver is not registered; catching it lets
            // super.onDestroy still run.
            try {
                unregisterReceiver(statusReceiver);
            } catch (Exception e) {
                // failures to unregister are ignored
            }
        }
        super.onDestroy();
    }

    /**
     * Back navigation only proceeds when AdController allows it.
     */
    @Override
    public final void onBackPressed() {
        // When canShowAds returns false the press is consumed and the screen stays open; final
        // stops subclasses from changing this.
        if (AdController.canShowAds()) {
            super.onBackPressed();
        }
    }

    static final class UniverseReadyListener implements EventListener2
    {
      private ElderixListActivity activity;

      UniverseReadyListener(ElderixListActivity paramElderixListActivity)
      {
        this.activity = paramElderixListActivity;
      }

      public final void onNotify(KeyValueMap paramKeyValueMap, String paramString)
      {
        // Notifications under any other key are ignored.
        if (paramString.equals("lololoUnidiez!1"))
        {
          this.activity.universeReady = true;
          ElderixListActivity.onUniverseReady();
        }
      }
    }

    static final class ServiceStateReceiver extends BroadcastReceiver
    {
      private ElderixListActivity activity;

      ServiceStateReceiver(ElderixListActivity paramElderixListActivity)
      {
        this.activity = paramElderixListActivity;
      }

      public final void onReceive(Context paramContext, Intent paramIntent)
      {
        // The intent is not inspected, so both actions lead to the same hook.
        ElderixListActivity.onServiceStateChanged();
      }
    }
}
