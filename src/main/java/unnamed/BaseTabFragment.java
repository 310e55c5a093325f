/*
 * Base fragment for tabs that, when built with subscribe true, turns two system broadcasts and one
 * dispatcher channel into calls to its own onOnline and onUniverseReady. Those subscriptions are
 * made in onCreate, guarded by the registered flag, and dropped in onDestroy. Unregistering goes
 * through getActivity(), the same activity the receiver was registered on. onStart and onStop
 * bracket the analytics tracker's setUp and tearDown, and updateActionBar and resolveContext are
 * helpers that subclasses share.
 */
package unnamed;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTabFragment extends Fragment implements LifecycleListener {
	/**
	 * Null together with receiver when subscribe is false; the null checks in onCreate and
	 * onDestroy depend on both being set or both being null.
	 */
	private final EventListener2 eventListener;
	private final BroadcastReceiver receiver;
	static final Logger LOG = LoggerFactory.getLogger(BaseTabFragment.class.getSimpleName());
	/**
	 * Keeps a second onCreate on the same instance from registering the listener and receiver
	 * again.
	 */
	private boolean registered;

	public BaseTabFragment(boolean subscribe) {
		if (subscribe) {
			eventListener = new FragmentUniverseListener(this);
			receiver = new FragmentConnectionReceiver(this);
		}
		else {
			eventListener = null;
			receiver = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both intent filters feed the same receiver, so either broadcast ends up in onOnline.
		if (receiver != null && !registered) {
			registered = true;
			MessageDispatcher.instance.register(eventListener, "lololoUnidiez!1", null);
			Activity activity = getActivity();
			activity.registerReceiver(receiver, new IntentFilter("com.elderix.service.xmpp.ONLINE"));
			activity.registerReceiver(receiver, new IntentFilter("com.elderix.service.EMPTY_UNIVERSE_CREATED"));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.instance.setUp();
	}

	@Override
	public void onStop() {
		AnalyticsTracker.instance.tearDown();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (eventListener != null) {
			MessageDispatcher.instance.unregister(eventListener, "lololoUnidiez!1");
			// Any exception from unregistering is swallowed, so super.onDestroy still runs.
			try {
				getActivity().unregisterReceiver(receiver); // can throw
			} catch (Exception ex) {
			}
		}
		super.onDestroy();
	}

	/**
	 * True only when this fragment's activity is the live tabs-main instance and that instance
	 * reports this fragment as current; false when there is no instance or the fragment is
	 * detached.
	 */
	protected final boolean isCurrentTab() {
		final ElderixTabsMain service = ElderixTabsMain.getInstance();
		if (service == null)
			return false;
		Activity myActivity = getActivity();
		return myActivity != null && myActivity == service && service.getCurrentFragment() == this;
	}

	@Override
	public void updateActionBar() {
		final ActionBar ab = getActivity().getActionBar();
		if (ab != null) {
			// Small layouts hide home, up and title. Large layouts show the title from getTitle2
			// and enable up unless the instance reports a single back-stack entry or is missing.
			if (!AppSettings.isLargeLayout()) {
				ab.setDisplayHomeAsUpEnabled(false);
				ab.setDisplayShowHomeEnabled(false);
				ab.setDisplayShowTitleEnabled(false);
			} else {
				final ElderixTabsMain service = ElderixTabsMain.getInstance();
				ab.setDisplayHomeAsUpEnabled(service != null && !service.hasSingleBackStackEntry());
				ab.setDisplayShowHomeEnabled(true);
				ab.setDisplayShowTitleEnabled(true);
				ab.setTitle(getTitle2());
				ab.setDisplayShowCustomEnabled(false);
			}
		}
	}

	/**
	 * Subclasses override this to supply the action-bar title used in large layouts.
	 */
	protected String getTitle2() {
		return "";
	}

	/**
	 * Tries, in order, the attached activity, the container's context, the inflater's context and
	 * finally the application context, so views can still be inflated before the fragment is
	 * attached.
	 */
	protected final Context resolveContext(LayoutInflater inflater, ViewGroup container) {
		Context context = getActivity();
		if (context != null)
			return context;
		if (container != null)
			return container.getContext();
		if ((context = inflater.getContext()) != null)
			return context;
		return ElderixApplication.getAppContext();
	}
}
