/*
 * Single holder that attach binds to stream -6 of the XMPP service's universe. Each setConnection
 * call adds a new AttachmentResolver for that connection, and getDataHandler looks up the resolver
 * that was added.
 */
package unnamed;

import com.elderix.intandroid.service.XmppService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** @noinspection WeakerAccess */
public class SignatureService extends ConnectionHolder
{
	private static final Logger LOG = LoggerFactory.getLogger(SignatureService.class);

	public static final SignatureService instance;
	static {
		instance = new SignatureService();
	}

	private SignatureService() { }

	public final void attach(XmppService service){
		ServerConnection c = service.getUniverse().getElementalStream(-6);
		setConnection(c);
	}

	@Override
	public final synchronized void setConnection(XmppConnection connection)
	{
		super.setConnection(connection);

		addModule(new AttachmentResolver(connection));
	}

	public final AttachmentResolver getDataHandler() { return this.getModule(AttachmentResolver.class); }
}
