package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Applies a TlsProfile to a socket before its handshake. Certificates are checked with the JVM's
 * trust store (javax.net.ssl.trustStore).
 */
public final class TlsHelper {
	private TlsHelper() {
	}

	public static void configure(SSLSocket socket, TlsProfile profile) {
		List<String> supported = Arrays.asList(socket.getSupportedProtocols());
		List<String> protocols = new ArrayList<String>();
		for (String protocol : profile.protocols) {
			if (supported.contains(protocol)) {
				protocols.add(protocol);
			}
		}
		socket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
		SSLParameters parameters = socket.getSSLParameters();
		parameters.setEndpointIdentificationAlgorithm(profile.identification);
		socket.setSSLParameters(parameters);
	}
}
