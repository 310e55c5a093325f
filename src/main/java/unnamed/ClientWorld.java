/*
 * After the super call has let BaseWorld add its five modules, setConnection adds eight more on
 * the same connection; DidChecker also gets this world and XmppAccount the service.
 */
package unnamed;

import com.elderix.intandroid.service.XmppService;

public final class ClientWorld extends BaseWorld {

    public ClientWorld(XmppService service) {
        super(service);
    }

    @Override
    public final synchronized void setConnection(XmppConnection connection) {
        // Runs first, so the base modules are added before these eight.
        super.setConnection(connection);

        addModule(new SilentMessageHandler(connection));
        addModule(new DidChecker(connection, this));
        addModule(new AvatarLoader2(connection));
        addModule(new XmppAccount(connection, service));
        addModule(new CodecSelector(connection));
        addModule(new PurchaseReporter(connection));
		addModule(new CountComponent(connection));
		addModule(new GroupManager(connection));
    }
}
