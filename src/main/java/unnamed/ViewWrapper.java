/*
 * Wraps a view in a FrameLayout that takes over the view's layout params and makes the child fill
 * it. The wrapper saves and restores only its own instance state, so the wrapped view's state is
 * never dispatched through it.
 */
package unnamed;

import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class ViewWrapper extends FrameLayout {
	static ViewGroup wrap(final View wrapped) {
		final ViewWrapper wrapper = new ViewWrapper(wrapped.getContext());
    	ViewGroup.LayoutParams lp = wrapped.getLayoutParams();
    	if (lp != null) {
    		// The wrapper takes the child's params so it sits in the parent as the child did; the
    		// child then fills the wrapper with MATCH_PARENT both ways.
    		wrapper.setLayoutParams(lp);
    	}
		wrapped.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		wrapper.addView(wrapped);
		return wrapper;
	}

	private ViewWrapper(Context context) {
		super(context);
	}

	@Override
	protected final void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		// dispatchFreezeSelfOnly skips children, so no save reaches the wrapped view from here.
		dispatchFreezeSelfOnly(container);
	}
	
	@Override
	protected final void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		dispatchThawSelfOnly(container);
	}
}
