// Stand-in for Android-PullToRefresh's com.handmark.pulltorefresh.library.PullToRefreshBase (the
// pull-to-refresh list widget library, not obtainable here). It pulls from the start only: a
// downward drag while the content is at its top shows the header ("pull" text, then "release"
// text past the threshold); releasing there refreshes: the header shows the "refreshing" text and
// the OnRefreshListener is called, until onRefreshComplete. setRefreshing() starts a refresh
// without a drag, as in the library.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A vertical layout holding a header and a refreshable view that can be pulled to refresh. */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START;

		public boolean permitsPullToRefresh() {
			return this != DISABLED;
		}

		public boolean showHeaderLoadingLayout() {
			return this == PULL_FROM_START;
		}

		/** This stand-in has no footer: it never pulls from the end. */
		public boolean showFooterLoadingLayout() {
			return false;
		}
	}

	public enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING, OVERSCROLLING
	}

	public enum Orientation {
		VERTICAL, HORIZONTAL
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final TextView header;
	private final ILoadingLayout loadingLayout;
	private final float releaseDistance;
	private final int touchSlop;
	private CharSequence pullLabel = "Pull to refresh", releaseLabel = "Release to refresh",
			refreshingLabel = "Loading...";
	private Mode mode = Mode.PULL_FROM_START;
	private State state = State.RESET;
	private OnRefreshListener<T> onRefreshListener;
	private float downY;
	private boolean dragging;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setVisibility(GONE);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		releaseDistance = 64 * getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		loadingLayout = new ILoadingLayout() {
			@Override
			public void setPullLabel(CharSequence label) {
				pullLabel = label;
				showState();
			}

			@Override
			public void setRefreshingLabel(CharSequence label) {
				refreshingLabel = label;
				showState();
			}

			@Override
			public void setReleaseLabel(CharSequence label) {
				releaseLabel = label;
				showState();
			}

			@Override
			public void setTextTypeface(Typeface tf) {
				header.setTypeface(tf);
			}
		};
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its very start, so a pull may begin. */
	protected abstract boolean isReadyForPullStart();

	public abstract Orientation getPullToRefreshScrollDirection();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return loadingLayout;
	}

	public final Mode getMode() {
		return mode;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public final State getState() {
		return state;
	}

	public final boolean isRefreshing() {
		return state == State.REFRESHING || state == State.MANUAL_REFRESHING;
	}

	public final boolean isPullToRefreshOverScrollEnabled() {
		return refreshableView.getOverScrollMode() != OVER_SCROLL_NEVER;
	}

	public final void setRefreshing() {
		if (!isRefreshing()) {
			setState(State.MANUAL_REFRESHING);
		}
	}

	public final void onRefreshComplete() {
		if (isRefreshing()) {
			setState(State.RESET);
		}
	}

	public final void setHeaderScroll(int value) {
		scrollTo(0, value);
	}

	/** Shows the state in the header; entering a refreshing state calls the OnRefreshListener. */
	public final void setState(State state, boolean... params) {
		this.state = state;
		showState();
		if (state == State.RESET) {
			setHeaderScroll(0);
		} else if (isRefreshing() && onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		}
	}

	private void showState() {
		CharSequence text = state == State.PULL_TO_REFRESH ? pullLabel
				: state == State.RELEASE_TO_REFRESH ? releaseLabel : isRefreshing() ? refreshingLabel : null;
		header.setText(text);
		header.setVisibility(text == null ? GONE : VISIBLE);
	}

	/** Follows a gesture until it turns into a pull from the start; true once it has. */
	private boolean startsPull(MotionEvent event) {
		if (!mode.showHeaderLoadingLayout() || isRefreshing()) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			dragging = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && !dragging && event.getY() - downY > touchSlop
				&& isReadyForPullStart()) {
			dragging = true;
			setState(State.PULL_TO_REFRESH);
		}
		return dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return startsPull(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!dragging) {
			// no child took the gesture: it is followed here and may still turn into a pull
			startsPull(event);
			return mode.showHeaderLoadingLayout() && !isRefreshing();
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			State pulled = event.getY() - downY > releaseDistance ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
			if (pulled != state) {
				setState(pulled);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			setState(state == State.RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP
					? State.REFRESHING : State.RESET);
			return true;
		default:
			return true;
		}
	}
}
