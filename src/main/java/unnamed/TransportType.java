/*
 * Transport choices for an endpoint: UDP, TCP, or TCP with SSL.
 */
package unnamed;

public enum TransportType {
    Udp,
    Tcp,
    TcpSsl
}
