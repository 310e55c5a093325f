/*
 * Hands event batches to an XmppService set through configure. configure clears the service when
 * given no arguments, sets it when given one XmppService, and throws IllegalArgumentException for
 * anything else. deliver pushes the batch to the service, or logs a warning when none is set.
 */
package unnamed;

import com.elderix.intandroid.service.XmppService;

import java.util.ArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmppEventTracker implements EventTracker {
	private final static Logger LOG = LoggerFactory.getLogger(XmppEventTracker.class);
	private XmppService xmppService;

	@Override
	public void configure(final Object... args) {
		if ((args == null) || (args.length == 0)) xmppService = null;
		else if ((args.length == 1) && (args[0] instanceof XmppService)) xmppService = (XmppService) args[0];
		else {
			LOG.error("Unsupported parameters");
			throw new IllegalArgumentException("Unsupported parameters");
		}
	}

	@Override
	public final void deliver(final ArrayList<AppEvent> events) {
		if (xmppService != null) xmppService.pushUpdates(events);
		else LOG.warn("unable to delivery tracking events: not connected");
	}
}
