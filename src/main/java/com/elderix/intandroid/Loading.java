package com.elderix.intandroid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.elderix.intandroid.base.activity.ElderixActivity;

import unnamed.EventListener2;
import unnamed.KeyValueMap;
import unnamed.MessageDispatcher;

/**
 * The "connecting" screen: waits until the XMPP service is bound (UNIVERSE_BOUND) and then opens
 * the main tabs.
 */
public class Loading extends ElderixActivity {
    private static final String UNIVERSE_BOUND = "com.elderix.intandroid.ElderixApplication.UNIVERSE_BOUND";

    private static Loading instance;

    /**
     * The screen while it exists, else null.
     */
    public static Activity getInstance() {
        return instance;
    }

    private final EventListener2 boundListener = new EventListener2() {
        @Override
        public final void onNotify(final KeyValueMap map, final String notification) {
            openTabs();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.loading);
        String connecting = getString(R.string.app_connecting, getString(R.string.app_name));
        setTitle(connecting);
        ((TextView) findViewById(R.id.text)).setText(connecting);
        MessageDispatcher.instance.register(boundListener, UNIVERSE_BOUND, null);
        // The service may have been bound before this screen registered.
        if (ElderixApplication.getXmppService() != null) {
            openTabs();
        }
    }

    final void openTabs() {
        if (!isFinishing()) {
            ElderixApplication.startTabsMain(this);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        MessageDispatcher.instance.unregister(boundListener, UNIVERSE_BOUND);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
