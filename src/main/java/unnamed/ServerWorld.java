package unnamed;

import com.elderix.intandroid.service.XmppService;

/**
 * World that adds the server-side modules on top of the base modules.
 */
public final class ServerWorld extends BaseWorld {

    public ServerWorld(XmppService service) {
        super(service);
    }

    @Override
    public final synchronized void setConnection(XmppConnection connection) {
        // The base set-up runs first, then the modules below are added in the order listed.
        super.setConnection(connection);

        addModule(new DidChecker(connection, this));
        addModule(new SilentMessageHandler(connection));
        addModule(new AvatarLoader2(connection));
        addModule(new CodecSelector(connection));
        addModule(new CallInitiator(connection, service));		
		addModule(new CreditManager(connection));
		addModule(new CallLogManager(connection));
		addModule(new VoicemailManager(connection));
		addModule(new SmsSyncManager(connection));
		addModule(new PhoneNumberBlock(connection));
    }
}
