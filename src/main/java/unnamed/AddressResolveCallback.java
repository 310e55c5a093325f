/*
 * Finishes an asynchronous host lookup for a TcpChannelConnection: a null address logs a warning
 * and closes the connection, otherwise the address becomes the connection's remote address and
 * connect2 is tried, and an IOException is logged and closes the connection.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import org.slf4j.Logger;

final class AddressResolveCallback implements ResultHandler {
	private TcpChannelConnection connection;

	AddressResolveCallback(TcpChannelConnection connection) {
		this.connection = connection;
	}

	@Override
	public final void accept(Object result) {
		// Null means the lookup failed.
		InetAddress address = (InetAddress) result;
		if (address == null) {
			Logger logger = TcpChannelConnection.getLogger();
			TcpChannelConnection connection = this.connection;
			logger.warn("Cannot resolve host {} for {}", (String) null, this);
			connection.close();
		}
		else {
			TcpChannelConnection connection = this.connection;
			int port = 0;
			InetSocketAddress address1 = new InetSocketAddress(address, port);
			// Must be set before connect2, which reads remoteAddress.
			connection.remoteAddress = address1;
			connection = this.connection;
			try {
				connection.connect2();
			}
			catch (IOException e) {
				Logger logger = TcpChannelConnection.getLogger();
				String addressText = String.valueOf(address);
				connection = this.connection;
				logger.warn("Cannot connect to " + addressText + ":" + port, e);
				connection.close();
			}
		}
	}
}
