/*
 * Process-wide singleton that takes one stream from the XMPP service's universe and, each time a
 * connection is set, adds a new SipRegistrar bound to that connection. attach is the entry point.
 * setConnection is synchronized, so concurrent calls cannot interleave the base update with the
 * module addition.
 */
package unnamed;

import com.elderix.intandroid.service.XmppService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistrationModule extends ConnectionHolder {
	private static final Logger LOG = LoggerFactory.getLogger(RegistrationModule.class);
	public static final RegistrationModule INSTANCE;
	static {
		INSTANCE = new RegistrationModule();
	}

	private RegistrationModule() {
	}

	public final void attach(XmppService xmppService) {
		final ServerConnection connection = xmppService.getUniverse().getElementalStream(-5);
		setConnection(connection);
	}

	@Override
	public final synchronized void setConnection(XmppConnection connection) {
		super.setConnection(connection);
		addModule(new SipRegistrar(connection));
	}
}
