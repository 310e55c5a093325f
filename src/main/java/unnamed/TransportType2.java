/*
 * Names the transport kinds UDP, TCP and TCPSSL.
 */
package unnamed;

public enum TransportType2 {
    UDP, TCP, TCPSSL
}
