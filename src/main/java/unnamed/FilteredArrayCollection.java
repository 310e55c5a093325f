/*
 * Keeps connection events either as a writable root list or as a read-only view over a parent's
 * shared source list. A view with a sorter or filter holds its own visible list; without either it
 * reads the shared source directly. Root changes are broadcast through MessageDispatcher as raw
 * added, multi-added and removed events. Views registered on the parent turn these into appear and
 * disappear view events, carrying indexes, for their own listeners. Items that fire one of the
 * observed keys are filtered and placed again.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * List backed by a shared source list. A view created over a parent collection is read-only,
 * optionally filtered and sorted, and follows the parent's changes through the event bus.
 */
public final class FilteredArrayCollection<T extends ConnectionEvent<T>> extends ArrayList<T> implements BunchListener<T>, EventListener2 {
	/**
	 * The same list object is shared by a root and every view built on it, so a root write is seen
	 * by all of them at once.
	 */
	private List<T> source;
	/**
	 * Null for a root and for a view with neither sorter nor filter; when null, reads go straight
	 * to source.
	 */
	private List<T> visible;
	/**
	 * Null for a root; when set, the add and remove methods throw because the view is read-only.
	 */
	private FilteredArrayCollection<T> parent;
	private Filter<T> filter = null;
	private ComparatorSearch<T> sorter = null;
	/**
	 * Item event keys that make this view filter and sort an item again; null means no per-item
	 * listening.
	 */
	private String[] observedKeys = null;

	@Override
	public final boolean add(final T obj) {
		return appendItem(obj);
	}

	@Override
	public final T get(final int index) {
		return getAt(index);
	}

	@Override
	public final T remove(final int index) {
		if (parent != null) throw new IllegalArgumentException("Can't remove from readonly view!");
		final T item;
		// The index addresses the shared source list, not the visible list; a negative index
		// returns null and removes nothing.
		if (index < 0) item = null;
		else {
			final T result = source.get(index);
			removeItemAt(index, result);
			item = result;
		}
		return item;
	}
	
	/**
	 * A root starts with an empty source and no visible list.
	 */
	public FilteredArrayCollection() {
		filter = null;
		sorter = null;
		observedKeys = null;
		source = new java.util.ArrayList<T>();
	}

	public FilteredArrayCollection(final FilteredArrayCollection<T> p, final ComparatorSearch<T> sorter,
					final Filter<T> filter, final String[] observedKeys) {
		this.filter = filter;
		this.sorter = sorter;
		this.observedKeys = observedKeys;
		// The view stores the parent's source list itself rather than a copy.
		source = p.source;
		parent = p;
		if ((sorter != null) || (filter != null)) {
			visible = new java.util.ArrayList<T>();
			// Each item is inserted without its own event, so the whole initial load is announced
			// by the single multi-appear event below.
			for (final T item : new java.util.ArrayList<T>(source)) {
				insertItem(item, false);
				attach(item);
			}
			fireViewEvent("multi.appear.view.VTArrayCollection");
		}
		// Listens only for raw events sent by this parent p.
		MessageDispatcher.instance.register(this, "removed.raw.VTArrayCollection", p);
		MessageDispatcher.instance.register(this, "added.raw.VTArrayCollection", p);
		MessageDispatcher.instance.register(this, "multi.added.raw.VTArrayCollection", p);
	}

	public FilteredArrayCollection(final FilteredArrayCollection<T> p, final Comparator<T> comparator, final Filter<T> filter) {
		this(p, comparator != null ? new ComparatorSearch<T>(comparator) : null, filter, null);
	}

	/**
	 * These readers use the visible list when it exists and the shared source otherwise.
	 */
	@Override
	public final boolean isEmpty() {
		return (visible == null) ? source.isEmpty() : visible.isEmpty();
	}

	@Override
	public final Iterator<T> iterator() {
		return (visible == null) ? source.iterator() : visible.iterator();
	}

	public final T getAt(final int index) {
		return (visible == null) ? source.get(index) : visible.get(index);
	}

	@Override
	public final int size() {
		return (visible == null) ? source.size() : visible.size();
	}

	/**
	 * Without a visible list the returned index is the last source position. With one, it comes
	 * from insertItem, which gives -1 when the filter rejects the item, so the result is false
	 * even though the item stays in source. Views are notified asynchronously through the raw
	 * added event.
	 */
	public final boolean appendItem(final T item) {
		if (parent != null) throw new IllegalArgumentException("Can't change readonly view!");
		source.add(item);
		final int index;
		if (visible == null) index = source.size() - 1;
		else {
			attach(item);
			index = insertItem(item, true);
		}
		final String bb = MessageDispatcher.instance.createBunchWith("ref", item);
		MessageDispatcher.instance.notifyAsync(this, "added.raw.VTArrayCollection", bb);
		return index >= 0;
	}

	/**
	 * A null or empty list does nothing; otherwise one multi-added raw event carries the whole
	 * list.
	 */
	public final void appendAll(final List<T> descriptors) {
		if ((descriptors != null) && (descriptors.size() != 0)) {
			source.addAll(descriptors);
			final String bb = MessageDispatcher.instance.createBunchWith("ref", descriptors);
			MessageDispatcher.instance.notifyAsync(this, "multi.added.raw.VTArrayCollection", bb);
		}
	}

	private void removeItemAt(final int index, final T item) {
		// The bunch is built before removal, so its index is the item's source position while the
		// item is still present.
		final String bb = MessageDispatcher.instance.createBunchWith("ref", item, "index", index);
		if (visible != null) {
			detach(item);
			removeFromView(item);
		} else fireItemEvent("disappear.view.VTArrayCollection", item, index);
		// The item leaves source only after the synchronous view event, so synchronous listeners
		// still find it at that index.
		source.remove(index);
		MessageDispatcher.instance.notifyAsync(this, "removed.raw.VTArrayCollection", bb);
	}

	@Override
	public final boolean remove(final Object obj) {
		final T descriptor = (T) obj;
		if (parent != null) throw new IllegalArgumentException("Can't remove from readonly view!");
		final boolean result;
		// indexOf matches by equals, so the first equal item is removed, which need not be the
		// same instance.
		final int index = source.indexOf(descriptor);
		if (index < 0) result = false;
		else {
			removeItemAt(index, descriptor);
			result = true;
		}
		return result;
	}

	/**
	 * Removes from the last index down, so each index still points at the intended item and every
	 * removal fires its own events.
	 */
	public final void clearView() {
		int index = source.size() - 1;
		while (true) {
			if (index < 0) break;
			removeItemAt(index, source.get(index));
			index--;
		}
	}

	public final void clearFilter() {
		// Stops listening to the parent's raw events before dropping visible.
		if (parent != null) {
			MessageDispatcher.instance.unregister(this, "removed.raw.VTArrayCollection");
			MessageDispatcher.instance.unregister(this, "added.raw.VTArrayCollection");
			MessageDispatcher.instance.unregister(this, "multi.added.raw.VTArrayCollection");
		}
		// Detaches observed-key listeners from every source item; with visible dropped, reads fall
		// back to the shared source.
		if (visible != null) {
			int index = source.size() - 1;
			while (index >= 0) {
				detach(source.get(index));
				index--;
			}
			visible = null;
		}
	}

	/**
	 * Walks backwards so removals don't shift unvisited items: for source a, b, c with only b
	 * accepted, c is kept at 2, b is removed at 1, and a is kept at 0.
	 */
	public final void removeWhere(final Filter<T> f) {
		int index = source.size() - 1;
		while (true) {
			if (index < 0) break;
			final T item = source.get(index);
			if (f.accept(item)) removeItemAt(index, item);
			index--;
		}
	}

	/**
	 * Registers this collection on every observed key of the item; this does nothing when
	 * observedKeys is null.
	 */
	private void attach(final T item) {
		if (observedKeys != null) for (final String key : observedKeys) item.addListener(key, this);
	}

	private void detach(final T item) {
		if (observedKeys != null) for (final String key : observedKeys) item.removeListener(key, this);
	}

	@Override
	public final void onEvent(final String theKey, final ConnectionEvent item) {
		// The item is removed and placed again on the UI thread, so its new filter result and sort
		// position apply.
		UiThreads.instance.runOnUi(new Runnable() {
			@Override
			public final void run() {
				hideItem((T) item);
			}
		}, true);
	}

	/**
	 * Gives 0 for a missing or empty visible list; otherwise it gives the insertion index. For
	 * example, key 4 in [1, 3] gives 2, key 0 gives 0, and key 2 in [1, 2, 2, 3] gives 2, the
	 * index of the last equal element.
	 */
	public final int sortedIndex(final T descriptor, final ComparisonMode cm) {
		if (sorter == null) throw new IllegalArgumentException("Must have sort here!");
		return (visible != null) && (visible.size() != 0) ? sorter.binarySearch(descriptor, visible, cm, true) : 0;
	}

	/**
	 * Both fire helpers notify synchronously; item events also carry the item as ref and its
	 * index.
	 */
	private void fireViewEvent(final String key) {
		final String bb = MessageDispatcher.instance.createBunch();
		MessageDispatcher.instance.notifySync(this, key, bb);
	}

	private void fireItemEvent(final String key, final T item, final int index) {
		final String bb = MessageDispatcher.instance.createBunchWith("ref", item, "index", index);
		MessageDispatcher.instance.notifySync(this, key, bb);
	}

	/**
	 * Returns -1 when there is no visible list or the filter rejects the item; notify is false for
	 * bulk loads that end with one multi-appear event.
	 */
	private int insertItem(final T item, final boolean notify) {
		int index = -1;
		if ((visible != null) && ((filter == null) || filter.accept(item))) {
			if (sorter == null) {
				visible.add(item);
				index = visible.size() - 1;
			} else {
				// The item is inserted at the index sortedIndex gives in LastIndex mode.
				index = sortedIndex(item, ComparisonMode.VTComparisonModeLastIndex);
				visible.add(index, item);
			}
			if (notify) fireItemEvent("appear.view.VTArrayCollection", item, index);
		}
		return index;
	}

	/**
	 * Returns the visible index that was removed, or -1. With a sorter, matching is by identity
	 * inside the run of equal items; with only a filter, it is a linear identity scan.
	 */
	private int removeFromView(final T item) {
		int result = -1;
		int visIndex = 0;
		if (visible != null) {
			if (sorter != null) {
				// look for the same instance within the range of items that sort equal to it
				visIndex = sorter.binarySearch(item, visible, ComparisonMode.VTComparisonModeFirstIndex, false);
				if (visIndex != -1) {
					final int vLast = sorter.binarySearch(item, visible, ComparisonMode.VTComparisonModeLastIndex, false);
					// vLast bounds the scan, and running past it means no equal item is this
					// instance.
					while (visIndex <= vLast) {
						if (visible.get(visIndex) == item) break;
						visIndex++;
					}
					if (visIndex > vLast) visIndex = -1;
				} else visIndex = -1;
			} else if (filter != null) {
				final int count = visible.size();
				while (true) {
					if (visIndex >= count) {
						visIndex = -1;
						break;
					} else if (visible.get(visIndex) == item) break;
					visIndex++;
				}
			} else visIndex = -1;
			// Falls back to an equals search, for example when the item now compares differently
			// from the place where it sits.
			if (visIndex < 0) visIndex = visible.indexOf(item);
			if (visIndex >= 0) {
				visible.remove(visIndex);
				fireItemEvent("disappear.view.VTArrayCollection", item, visIndex);
				result = visIndex;
			}
		}
		return result;
	}

	/**
	 * Removes the first equal item from visible, firing a disappear event, then reinserts it
	 * through filter and sorter; an item the filter now rejects stays out.
	 */
	protected final void hideItem(final T item) {
		int idx;
		if (visible != null) {
			idx = visible.indexOf(item);
			if (idx >= 0) {
				visible.remove(idx);
				fireItemEvent("disappear.view.VTArrayCollection", item, idx);
			}
		}
		insertItem(item, true);
	}

	/**
	 * Turns the parent's raw events into view events for this collection's listeners.
	 */
	@Override
	public final void onNotify(final KeyValueMap bunch, final String name) {
		if (name.equals("multi.added.raw.VTArrayCollection")) {
			// Without a visible list, only the single multi-appear event is fired, because reads
			// already see the shared source.
			if (visible == null) fireViewEvent("multi.appear.view.VTArrayCollection");
			else {
				final List<T> list = (List) (bunch.map.get("ref"));
				for (final T item: list) {
					attach(item);
					insertItem(item, false);
				}
				fireViewEvent("multi.appear.view.VTArrayCollection");
			}
		} else if (name.equals("added.raw.VTArrayCollection")) {
			final T item = (T) bunch.map.get("ref");
			// The appended item is taken to be last in the shared list, so its index is the
			// parent's size minus one.
			if (visible == null) fireItemEvent("appear.view.VTArrayCollection", item, parent.size() - 1);
			attach(item);
			insertItem(item, true);
		} else if (name.equals("removed.raw.VTArrayCollection")) {
			final T item = (T) bunch.map.get("ref");
			// The removed event carries the source index the item had before removal.
			if (visible == null) fireItemEvent("disappear.view.VTArrayCollection", item, ((Integer) bunch.map.get("index")).intValue());
			detach(item);
			removeFromView(item);
		}
	}
}
