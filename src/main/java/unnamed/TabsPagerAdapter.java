/*
 * Links ActionBar tabs to a ViewPager so that both always show the same position. Each tab's tag
 * holds its TabInfo, whose list index is the page index. Selecting a tab moves the pager, and
 * swiping a page selects the tab and stores the index in app settings. Both page selection and tab
 * reselection clear the main activity's back stack, and extra per-tab listeners receive the tab
 * events.
 */
package unnamed;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.elderix.intandroid.ElderixTabsMain;

import java.util.ArrayList;

public final class TabsPagerAdapter extends TabPagerBase implements ActionBar.TabListener,
		TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	/**
	 * Cache of the fragments the pager creates, by position; only positions 0 to 4 fit.
	 */
	private final Fragment[] fragments = new Fragment[5];
	private final Context context;
	private final ActionBar actionBar;
	private final ViewPager viewPager;
	private ElderixTabsMain mainActivity;

	/**
	 * The adapter installs itself as the pager's adapter and page listener, so construct it before
	 * adding tabs.
	 */
	public TabsPagerAdapter(final ElderixTabsMain mainActivity, final Activity activity, final ViewPager viewPager) {
		super(activity.getFragmentManager());
		this.mainActivity = mainActivity;
		this.context = activity;
		this.actionBar = activity.getActionBar();
		this.viewPager = viewPager;
		this.viewPager.setAdapter(this);
		this.viewPager.setOnPageChangeListener(this);
	}

	public final void addTab(final ActionBar.Tab tab, final Class<?> clss) {
		addTab(tab, clss, null);
	}

	/**
	 * The tab's own listener is this adapter; the optional listener is only forwarded to.
	 * notifyDataSetChanged makes the pager see the new page count.
	 */
	public final void addTab(final ActionBar.Tab tab, final Class<?> clss, final ActionBar.TabListener listener) {
		final TabInfo info = new TabInfo(clss, listener);
		tab.setTag(info);
		tab.setTabListener(this);
		tabs.add(info);
		actionBar.addTab(tab);
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		return tabs.size();
	}

	@Override
	public final Fragment getItem(final int position) {
		// Builds a new fragment of the tab's class with no arguments on each call.
		final TabInfo info = tabs.get(position);
		return Fragment.instantiate(context, info.fragmentClass.getName(), null);
	}

	@Override
	public final Object instantiateItem(final ViewGroup container, final int position) {
		// Records whatever fragment the base returns, so getFragment returns null for a position
		// not yet instantiated.
		final Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments[position] = fragment;
		return fragment;
	}

	@Override
	public final Object instantiateItem(final View container, final int position) {
		final Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments[position] = fragment;
		return fragment;
	}

	public final Fragment getFragment(int position) {
		return fragments[position];
	}

	@Override
	public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
	}

	@Override
	public final void onPageSelected(final int position) {
		// Keeps the action bar and the stored tab index in step with the page the user swiped to.
		ElderixTabsMain.clearBackStackFor(mainActivity);
		actionBar.setSelectedNavigationItem(position);
		AppSettings.instance.setSelectedTabIndex(position);
	}

	@Override
	public final void onPageScrollStateChanged(final int state) {
	}

	@Override
	public final void onTabChanged(final String tabId) {
	}

	@Override
	public final void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction trns) {
		ElderixTabsMain.clearBackStackFor(mainActivity);
		final TabInfo tabInfo = (TabInfo) tab.getTag();
		if (tabInfo.listener != null) {
			tabInfo.listener.onTabReselected(tab, trns);
		}
	}

	@Override
	public final void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction trns) {
		final TabInfo info = (TabInfo) tab.getTag();
		// A tab not added through this adapter gives -1 and leaves the pager where it is.
		final int position = tabs.indexOf(info);
		if (position >= 0) {
			viewPager.setCurrentItem(position);
		}
		if (info.listener != null) {
			info.listener.onTabSelected(tab, trns);
		}
	}

	@Override
	public final void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction trns) {
		final TabInfo info = (TabInfo) tab.getTag();
		if (info.listener != null) {
			info.listener.onTabUnselected(tab, trns);
		}
	}
}
