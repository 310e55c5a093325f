package unnamed;

/**
 * TLS settings of one kind of connection.
 */
public enum TlsProfile {
	/**
	 * The main connection to the app's servers: TLS 1.2 or later, with the server's certificate
	 * checked against the host name dialled.
	 */
	ELDERIX_CLIENT(new String[] { "TLSv1.3", "TLSv1.2" }, "HTTPS");

	final String[] protocols;
	final String identification;

	TlsProfile(String[] protocols, String identification) {
		this.protocols = protocols;
		this.identification = identification;
	}
}
