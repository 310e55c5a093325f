package unnamed;

import com.elderix.intandroid.service.XmppService;

/** @noinspection WeakerAccess*/
public class TagModule extends ConnectionHolder
{
	private static final ani LOG = anj.a(TagModule.class);

	public static final TagModule instance;
	static {
		instance = new TagModule();
	}

	private TagModule() { }

	/**
	 * Binds to the universe's connection with id -4.
	 */
	public final void attach(XmppService service){
		ServerConnection c = service.getUniverse().getConnection(-4);
		setConnection(c);
	}

	@Override
	public final synchronized void setConnection(Connection connection)
	{
		super.setConnection(connection);

		addModule(new TagCommandHandler(connection));
	}
}
