/*
 * Base list fragment that ties itself to app-wide events: onCreate subscribes to a dispatcher
 * event that triggers onUniverseReady and to two broadcast actions that trigger onOnline, and
 * onDestroy drops those subscriptions. Analytics setup and teardown follow onStart and onStop.
 * Helpers let subclasses test whether they are the current tab, style the action bar by layout
 * size and get a Context while detached.
 */
package unnamed;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseListFragment extends ListFragment implements LifecycleListener {

    static final Logger log = LoggerFactory.getLogger(BaseListFragment.class.getSimpleName());

    private boolean registered = false;

    /**
     * Filters dispatcher notifications by event id, so only the id registered in onCreate reaches
     * onUniverseReady.
     */
    private final EventListener2 eventListener = new EventListener2() {
        @Override
        public void onNotify(KeyValueMap sender, String eventId) {
            if (eventId.equals("lololoUnidiez!1")) {
                onUniverseReady();
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag keeps a second onCreate on the same instance from registering the listener and
        // receiver again.
        if (!registered) {
            registered = true;
            MessageDispatcher.instance.register(eventListener, "lololoUnidiez!1", null);
            // One receiver serves both actions and ignores which one arrived, so either broadcast
            // calls onOnline.
            getActivity().registerReceiver(sessionReceiver, new IntentFilter("com.elderix.service.xmpp.ONLINE"));
            getActivity().registerReceiver(sessionReceiver, new IntentFilter("com.elderix.service.EMPTY_UNIVERSE_CREATED"));
        }
    }

    private final BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onOnline();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.instance.setUp();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        AnalyticsTracker.instance.tearDown();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // One unregister call removes the receiver for both filters; exceptions, such as from a
        // null activity, are swallowed so super.onDestroy still runs.
        MessageDispatcher.instance.unregister(eventListener, "lololoUnidiez!1");
        try {
            getActivity().unregisterReceiver(sessionReceiver);
        } catch (Exception ex) {
            // ignore
        }

        super.onDestroy();
    }

    /**
     * True only when the hosting activity is the ElderixTabsMain singleton and that activity's
     * current fragment is this one; false when either is null.
     */
    protected final boolean isCurrentTab() {
        boolean result = false;
        ElderixTabsMain m = ElderixTabsMain.getInstance();
        if (m != null) {
            Activity activity = getActivity();
            if (activity != null) {
                if (activity == m) {
                    result = m.getCurrentFragment() == this;
                }
            }
        }
        return result;
    }

    /**
     * Needs an attached activity, since getActivity() is dereferenced. Small layouts hide home, up
     * and title entirely; large layouts show home and the title from getActionBarTitle.
     */
    @Override
    public void updateActionBar() {
        final ActionBar bar = getActivity().getActionBar();
        if (bar == null) return;

        if (!AppSettings.isLargeLayout()) {
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayShowTitleEnabled(false);
            return;
        }

        final ElderixTabsMain tmain = ElderixTabsMain.getInstance();
        // Up is shown only when the main instance exists and does not report a single back-stack
        // entry.
        bar.setDisplayHomeAsUpEnabled(tmain != null && !tmain.hasSingleBackStackEntry());
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayShowTitleEnabled(true);
        bar.setTitle(getActionBarTitle());
        bar.setDisplayShowCustomEnabled(false);
    }

    protected String getActionBarTitle() {
        return "";
    }

    /**
     * Falls back from the activity to the inflater's context, then to the application context.
     */
    protected final Context getSafeContext(final LayoutInflater inflater) {
        Context context = getActivity();
        if (context == null) {
            if (inflater != null) {
                context = inflater.getContext();
            }
            if (context == null) {
                context = ElderixApplication.getAppContext();
            }
        }
        return context;
    }
}
