package unnamed;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

/**
 * Start of a credits or subscription purchase screen opened from elsewhere in the app.
 */
public final class PurchaseFlow {

	private PurchaseFlow() {
	}

	/**
	 * Asks the server for the current balance, so that the screen about to open shows it without
	 * waiting for the next balance push. Nothing is asked without the service or its SIP account.
	 */
	public static void prepare() {
		XmppService service = ElderixApplication.getXmppService();
		AccountSession world = service == null ? null : service.getSipWorld();
		if (world != null) {
			world.host.getService(CreditManager.class).requestStatus();
		}
	}
}
