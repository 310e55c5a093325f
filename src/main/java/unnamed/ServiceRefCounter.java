/*
 * Counts the app's users of the XMPP service. acquire increments the count and activates the
 * service; release decrements it and schedules an idle check once the count is zero or below. A
 * dispatcher listener registered in the constructor repeats that idle check whenever the service
 * is bound while no references are held.
 */
package unnamed;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

public final class ServiceRefCounter {
	private int refCount = 0;

	public static final ServiceRefCounter INSTANCE = new ServiceRefCounter();

	private ServiceRefCounter() {
		MessageDispatcher.instance.register(new UniverseListener(this), "com.elderix.intandroid.ElderixApplication.UNIVERSE_BOUND", null);
	}

	public final void acquire() {
		++refCount;
		XmppService xmppService = ElderixApplication.getXmppService();
		if (xmppService != null)
			xmppService.activateApp();
	}

	public final void release() {
		--refCount;
		// Because the test is <= rather than ==, a release that takes the count below zero still
		// schedules the idle check.
		if (refCount <= 0)
			stopServiceNow();
	}

	static void stopServiceNow() {
		XmppService xmppService = ElderixApplication.getXmppService();
		if (xmppService != null)
			xmppService.scheduleIdleCheck();
	}

	public final boolean isInUse() {
		return refCount != 0;
	}
}
