/*
 * Android list adapter over a FilteredArrayCollection view built on a source collection, able to
 * hold back refreshes behind a progress dialog. rebuild replaces the view and registers for its
 * appear, multi-appear and disappear events, each of which calls notifyDataSetChanged directly.
 * scheduleNotify instead posts DismissProgressTask on a main-looper handler. It does so at once
 * when notifications aren't deferred, or 600 ms later when they are, and it may show the dialog in
 * the meantime. dispose cancels registered Cancelables, unregisters the view and dismisses the
 * dialog.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.BaseAdapter;

import com.elderix.intandroid.R;

import java.util.HashSet;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * List adapter over a filtered view of a collection; change notifications can be deferred
 * while a progress dialog is shown.
 */
public abstract class ProgressListAdapter<T extends ConnectionEvent<T> & Identifiable> extends BaseAdapter implements EventListener2 {
	static final Logger LOG = LoggerFactory.getLogger(ProgressListAdapter.class);
	public boolean progressEnabled = true;
	private Handler handler = new Handler(Looper.getMainLooper());
	public final Context context;
	/**
	 * Shared with DismissProgressTask, which clears it after dismissing the dialog.
	 */
	boolean dialogShowing = false;
	private boolean deferNotifications;
	private final FilteredArrayCollection<T> sourceItems;
	protected FilteredArrayCollection<T> items;
	/**
	 * One instance is kept so removeCallbacks can cancel its earlier posting.
	 */
	private final DismissProgressTask dismissTask = new DismissProgressTask(this);
	public SectionLabeler<T> sectionLabeler;
	private final Set<Cancelable> listeners = new HashSet<Cancelable>();
	ProgressDialog progressDialog;
	/**
	 * Set by a deferred scheduleNotify and cleared when DismissProgressTask runs.
	 */
	boolean pending;

	
	public final void setSectionLabeler(final SectionLabeler<T> x) {
		sectionLabeler = x;
	}
	
	/**
	 * Without a labeler the result is always false, and index 0 always starts a section. Later
	 * items start one when their label is non-null and the previous label is null or different:
	 * labels A, A, B start sections at 0 and 2.
	 */
	public final boolean isSectionStart(final int index) {
		boolean result = false;
		if (sectionLabeler != null) if (index == 0) result = true;
		else {
			final String s = sectionLabeler.labelFor(getItemAt(index));
			if (s != null) {
				final String tx = sectionLabeler.labelFor(getItemAt(index - 1));
				if (tx == null) result = true;
				else if (!s.equals(tx)) result = true;
			}
		}
		return result;
	}

	public final FilteredArrayCollection<T> getItems() { 
		return items; 
	}

	public final void setDeferNotifications(final boolean deferNotifications) {
		this.deferNotifications = deferNotifications;
	}

	public ProgressListAdapter(final Context context,
			final FilteredArrayCollection<T> items, final ComparatorSearch<T> sorter, final Filter<T> filter,
			final String[] observedKeys, final boolean deferNotifications) {

		this.context = context;
		sourceItems = items;
		this.deferNotifications = deferNotifications;
		// The dialog can't be cancelled by the user; it is closed only by DismissProgressTask or
		// dispose.
		progressDialog = new ProgressDialog(new ContextThemeWrapper(context, R.style.Elderix_Dialog));
		progressDialog.setMessage(context.getString(R.string.updating));
		progressDialog.setCancelable(false);
		rebuild(sorter, filter, observedKeys);
	}

	/**
	 * The old view is unregistered and its filter cleared first, so it stops listening to the
	 * source before the new view replaces it.
	 */
	public final void rebuild(final ComparatorSearch<T> sorter, final Filter<T> filter, final String[] observedKeys) {
		unregisterCollection();
		items = new FilteredArrayCollection<T>(sourceItems, sorter, filter, observedKeys);
		MessageDispatcher.instance.register(this, "appear.view.VTArrayCollection", items);
		MessageDispatcher.instance.register(this, "multi.appear.view.VTArrayCollection", items);
		MessageDispatcher.instance.register(this, "disappear.view.VTArrayCollection", items);
	}

	private void unregisterCollection() {
		if (items != null) {
			MessageDispatcher.instance.unregister(this, "appear.view.VTArrayCollection");
			MessageDispatcher.instance.unregister(this, "multi.appear.view.VTArrayCollection");
			MessageDispatcher.instance.unregister(this, "disappear.view.VTArrayCollection");
			items.clearFilter();
			items = null;
		}
	}

	@Override
	public final void onNotify(final KeyValueMap bunch, final String name) {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(final int position) {
		return getItemAt(position);
	}

	/**
	 * Positions at or past the count give null, and getItemId then gives 0.
	 */
	public final T getItemAt(final int position) {
		return (position >= getCount()) ? null : items.getAt(position);
	}

	@Override
	public long getItemId(final int position) {
		return (position >= getCount()) ? 0 : getItemAt(position).getId();
	}

	/**
	 * When deferred, a burst of calls 100 ms apart refreshes only once, 600 ms after the last
	 * call.
	 */
	public final synchronized void scheduleNotify() {
		if (!deferNotifications) handler.post(dismissTask);
		else {
			// Each later call cancels the queued dismissTask, so the delay restarts and the dialog
			// isn't shown again.
			if (pending) handler.removeCallbacks(dismissTask);
			if (!pending) handler.post(new Runnable() {
						@Override
						public final void run() {
							// The dialog is shown only when progress is enabled and it isn't
							// already showing; a failed show leaves dialogShowing false.
							if (progressEnabled && !dialogShowing) if (progressDialog != null) {
								LOG.debug("showed activity indicator " + progressDialog);
								try {
									progressDialog.show();
									dialogShowing = true;
								} catch (Exception ex) {
									dialogShowing = false;
								}
							}
						}
					});
			handler.postDelayed(dismissTask, 600);
			pending = true;
		}
	}

	protected final void addListener(final Cancelable listener) {
		listeners.add(listener);
	}

	/**
	 * Cancels every registered Cancelable, then releases the view, the labeler and the dialog.
	 */
	public void dispose() {
		for (final Cancelable listener : listeners) listener.cancel();
		listeners.clear();
		unregisterCollection();
		sectionLabeler = null;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
