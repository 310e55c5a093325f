/*
 * Binder that hands bound clients the XmppService it was constructed with.
 */
package unnamed;

import android.os.Binder;

import com.elderix.intandroid.service.XmppService;

public final class ServiceBinder extends Binder {
	private XmppService service;

	public ServiceBinder(XmppService service) {
		this.service = service;
	}

	public final XmppService getService() {
		return service;
	}	
}
