package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The per-account host ("world"): owns one stream and the modules attached to it, and finds a
 * module by its class. Account worlds hold their account's ManagedConnection; the elemental
 * services (contacts, ads, tags, registration, attachments) hold their ServerConnection.
 */
public abstract class ConnectionHolder {
	private XmppConnection connection;
	private final List<AbstractXmppModule> modules = new ArrayList<AbstractXmppModule>();

	/**
	 * Takes a stream, stopping the modules of the one before; subclasses add their modules after
	 * this.
	 */
	public synchronized void setConnection(XmppConnection connection) {
		for (AbstractXmppModule module : modules) {
			module.onStop();
		}
		modules.clear();
		this.connection = connection;
	}

	/**
	 * Attaches a module made on the current stream and starts it.
	 */
	public final synchronized void addModule(AbstractXmppModule module) {
		modules.add(module);
		module.onStart();
	}

	public final XmppConnection getConnection() {
		return connection;
	}

	/**
	 * Logs the stream in with the account's record.
	 */
	public synchronized void start(CallHistoryRecord record) throws IOException {
		connection.connect(record);
	}

	/**
	 * Stops the modules and the stream.
	 */
	public synchronized void release() {
		for (AbstractXmppModule module : modules) {
			module.onStop();
		}
		modules.clear();
		if (connection != null) {
			connection.stop();
		}
	}

	/**
	 * The module of the stream registered under the class, or null.
	 */
	public <T extends AbstractXmppModule> T resolveModuleClass(Class<T> type) {
		return AbstractXmppModule.findComponent(type, connection);
	}

	public final <T extends AbstractXmppModule> T getModule(Class<T> type) {
		return resolveModuleClass(type);
	}

	public final <T extends AbstractXmppModule> T getService(Class<T> type) {
		return resolveModuleClass(type);
	}

	public final <T extends AbstractXmppModule> T getComponent(Class<T> type) {
		return resolveModuleClass(type);
	}

	public final <T extends AbstractXmppModule> T findChild(Class<T> type) {
		return resolveModuleClass(type);
	}

	public final <T extends AbstractXmppModule> T getFeature(Class<T> type) {
		return resolveModuleClass(type);
	}
}
