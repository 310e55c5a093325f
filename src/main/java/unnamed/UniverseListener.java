/*
 * Dispatcher listener that ignores the channel and payload and, on any notification, schedules the
 * service idle check when the ref counter holds no references.
 */
package unnamed;

final class UniverseListener implements EventListener2 {
	private ServiceRefCounter tracker;

	UniverseListener(ServiceRefCounter tracker) {
		this.tracker = tracker;
	}

	@Override
	public final void onNotify(KeyValueMap object, String channel) {
		if (!tracker.isInUse())
			ServiceRefCounter.stopServiceNow();
	}
}
