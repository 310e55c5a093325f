/*
 * Single holder that attach binds to stream -4 of the XMPP service's universe. Each connection it
 * is given receives a new TagCommandHandler, which registers the tag stanza handlers.
 */
package unnamed;

import com.elderix.intandroid.service.XmppService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** @noinspection WeakerAccess*/
public class TagModule extends ConnectionHolder
{
	private static final Logger LOG = LoggerFactory.getLogger(TagModule.class);

	public static final TagModule instance;
	static {
		instance = new TagModule();
	}

	private TagModule() { }

	public final void attach(XmppService service){
		ServerConnection c = service.getUniverse().getElementalStream(-4);
		setConnection(c);
	}

	@Override
	public final synchronized void setConnection(XmppConnection connection)
	{
		super.setConnection(connection);

		addModule(new TagCommandHandler(connection));
	}
}
