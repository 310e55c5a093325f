package unnamed;

import java.io.IOException;
import java.net.Inet4Address;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Network thread of one call. A single selector thread serves the I/O of the registered channels
 * and runs the tasks given to execute and to scheduler, so none of them race each other.
 */
public final class NetworkGroup {
	private static final Logger LOG = LoggerFactory.getLogger(NetworkGroup.class);

	/**
	 * Runs its tasks on the group's thread; tasks due at the same time run in the order they were
	 * given.
	 */
	public final TaskScheduler scheduler = new TaskScheduler() {
		@Override
		public final void schedule(final CancellableTask task) {
			execute(task);
		}

		@Override
		public final void scheduleAfter(final CancellableTask task, final long delay, final boolean repeat) {
			enqueue(new Entry(task, null, false, System.currentTimeMillis() + delay, repeat ? delay : 0L));
		}

		@Override
		public final void shutdown() {
			stop();
		}
	};

	private final String name;
	private final Inet4Address address;
	/**
	 * Tasks and registration updates by due time; guarded by its own monitor, as are start and
	 * stop.
	 */
	private final PriorityQueue<Entry> queue = new PriorityQueue<Entry>();
	private long sequence;
	private volatile Thread thread;
	private volatile Selector selector;

	public NetworkGroup(final String name, final Inet4Address address) {
		this.name = name;
		this.address = address;
	}

	public final int getThreadPriority() {
		return Thread.MAX_PRIORITY;
	}

	/**
	 * Opens the selector and starts the thread; a running group is left as it is.
	 */
	public final void start() throws IOException {
		synchronized (queue) {
			if (thread != null) {
				return;
			}
			LOG.info("Starting network group {} on {}", name, address);
			final Selector s = Selector.open();
			selector = s;
			thread = new Thread(new Runnable() {
				@Override
				public final void run() {
					loop(s);
				}
			}, name);
			thread.setPriority(getThreadPriority());
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Ends the thread once its current step is done and drops the tasks not yet run; closing the
	 * selector takes every channel off it. The group may be started again.
	 */
	public final void stop() {
		synchronized (queue) {
			if (thread == null) {
				return;
			}
			LOG.info("Stopping network group {}", name);
			thread = null;
			queue.clear();
			selector.wakeup();
		}
	}

	/**
	 * Runs the task on the group's thread unless it is cancelled first; a stopped group drops it.
	 */
	public final void execute(final CancellableTask task) {
		enqueue(new Entry(task, null, false, 0L, 0L));
	}

	/**
	 * Brings the handler's registration up to date on the group's thread: registered for the
	 * operations its canWrite reports, or taken off the selector when that is 0.
	 */
	public final void register(final SelectableHandler handler) throws IOException {
		if (!enqueue(new Entry(null, handler, false, 0L, 0L))) {
			throw new IOException("Network group " + name + " is stopped");
		}
	}

	/**
	 * Takes the handler's channel off the selector on the group's thread.
	 */
	public final void unregister(final SelectableHandler handler) {
		enqueue(new Entry(null, handler, true, 0L, 0L));
	}

	private boolean enqueue(final Entry entry) {
		synchronized (queue) {
			if (thread == null) {
				LOG.debug("Network group {} is stopped, dropping {}", name, entry.task != null ? entry.task : entry.handler);
				return false;
			}
			entry.order = sequence++;
			queue.add(entry);
			selector.wakeup();
			return true;
		}
	}

	final void loop(final Selector s) {
		final Thread self = Thread.currentThread();
		try {
			while (thread == self) {
				final long wait = runDue(s);
				if (thread != self) {
					break;
				}
				s.select(wait);
				for (final SelectionKey key : s.selectedKeys()) {
					try {
						((SelectableHandler) key.attachment()).receive(key);
					} catch (Exception e) {
						LOG.warn("An error occurred while serving " + key.attachment(), e);
					}
				}
				s.selectedKeys().clear();
			}
		} catch (Exception e) {
			LOG.error("Network group " + name + " failed", e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				LOG.warn("An error occurred while closing selector", e);
			}
		}
	}

	/**
	 * Runs the entries due by now and returns the milliseconds until the next one, 0 when none
	 * waits.
	 */
	private long runDue(final Selector s) {
		final long now = System.currentTimeMillis();
		final List<Entry> due = new ArrayList<Entry>();
		long wait = 0L;
		synchronized (queue) {
			while (!queue.isEmpty()) {
				if (queue.peek().due > now) {
					wait = queue.peek().due - now;
					break;
				}
				due.add(queue.poll());
			}
		}
		for (final Entry entry : due) {
			if (entry.handler != null) {
				update(s, entry.handler, entry.remove ? 0 : entry.handler.canWrite());
			} else if (!entry.task.cancelled.get()) {
				try {
					entry.task.run();
				} catch (RuntimeException e) {
					LOG.warn("An error occurred while running task", e);
				}
				// A repeating task comes back a period after its due time.
				if (entry.period > 0L && !entry.task.cancelled.get()) {
					enqueue(new Entry(entry.task, null, false, entry.due + entry.period, entry.period));
				}
			}
		}
		// Entries added meanwhile woke the selector, so its next select returns at once.
		return wait;
	}

	private void update(final Selector s, final SelectableHandler handler, final int ops) {
		final SelectableChannel channel = handler.getChannel();
		final SelectionKey key = channel.keyFor(s);
		try {
			if (ops == 0 || !channel.isOpen()) {
				if (key != null) {
					key.cancel();
				}
			} else {
				channel.register(s, ops, handler);
			}
		} catch (IOException | CancelledKeyException e) {
			LOG.warn("Cannot register " + handler, e);
		}
	}

	/**
	 * A task, or a handler whose registration is updated, with its due time and period.
	 */
	private static final class Entry implements Comparable<Entry> {
		final CancellableTask task;
		final SelectableHandler handler;
		final boolean remove;
		final long due;
		final long period;
		long order;

		Entry(final CancellableTask task, final SelectableHandler handler, final boolean remove, final long due, final long period) {
			this.task = task;
			this.handler = handler;
			this.remove = remove;
			this.due = due;
			this.period = period;
		}

		@Override
		public final int compareTo(final Entry other) {
			final int byDue = Long.compare(due, other.due);
			return byDue != 0 ? byDue : Long.compare(order, other.order);
		}
	}
}
