/*
 * Pairs a local socket address with the name of the network interface that owns its IP, looked up
 * once at construction.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalAddress {
    private static final Logger LOG = LoggerFactory.getLogger(LocalAddress.class);

    private InetSocketAddress address;
    private String interfaceName;

    /**
     * Leaves both fields null, so toString prints "null null".
     */
    public LocalAddress() {
    }

    public LocalAddress(InetSocketAddress address) {
        this.address = address;
        String ifName;
        try {
            NetworkInterface iface = NetworkInterface.getByInetAddress(address.getAddress());
            // No matching interface gives "unknown", while a lookup error gives "<unknown>" and is
            // logged, so the two cases stay distinguishable.
            ifName = iface == null ? "unknown" : iface.getName();
        } catch (SocketException exc) {
            LOG.warn("Cannot find local interface by " + address, exc);
            ifName = "<unknown>";
        }
        this.interfaceName = ifName;
    }

    public final InetSocketAddress getAddress() {
        return address;
    }

    public final String getInterfaceName() {
        return interfaceName;
    }

    @Override
    public String toString() {
        return address + " " + interfaceName;
    }
}
