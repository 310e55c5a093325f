/*
 * Endpoint settings extended with flags enabling UDP, TCP and SSL transports.
 */
package unnamed;

public final class EndpointConfig extends Endpoint {

    public boolean udpEnabled;

    public boolean tcpEnabled;

    public boolean sslEnabled;

    public EndpointConfig() {
        TransportType transport = TransportType.Udp;
    }
}
