/*
 * Singleton that links the service's connection to the ad client. attach takes stream -3 from the
 * service's universe, and each setConnection stores the connection and registers an AdClient
 * module built on it.
 */
package unnamed;

import com.elderix.intandroid.service.XmppService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceBridge extends ConnectionHolder {

    private static final Logger log = LoggerFactory.getLogger(ServiceBridge.class);

    public static final ServiceBridge INSTANCE = new ServiceBridge();

    private ServiceBridge() {}

    public final void attach(XmppService service) {
        ServerConnection server = service.getUniverse().getElementalStream(-3);
        setConnection(server);
    }

    @Override
    public final synchronized void setConnection(XmppConnection xmppConnection) {
        // The base connection is set first, and each call then builds a new AdClient on the
        // connection just set.
        super.setConnection(xmppConnection);

        AdClient adClient = new AdClient(xmppConnection);
        addModule(adClient);
    }
}
