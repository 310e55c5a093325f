package unnamed;

import android.app.ActionBar;

/**
 * One tab of TabsPagerAdapter: the fragment class of its page and the caller's own tab listener,
 * if any.
 */
final class TabInfo {
	final Class<?> fragmentClass;
	final ActionBar.TabListener listener;

	TabInfo(Class<?> fragmentClass, ActionBar.TabListener listener) {
		this.fragmentClass = fragmentClass;
		this.listener = listener;
	}
}
