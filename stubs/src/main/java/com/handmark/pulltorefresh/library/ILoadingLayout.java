// Stand-in for Android-PullToRefresh's com.handmark.pulltorefresh.library.ILoadingLayout (the
// pull-to-refresh list widget library, not obtainable here).
package com.handmark.pulltorefresh.library;

import android.graphics.Typeface;

/** The texts of the header shown while the list is pulled or refreshing. */
public interface ILoadingLayout {
	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);

	void setTextTypeface(Typeface tf);
}
