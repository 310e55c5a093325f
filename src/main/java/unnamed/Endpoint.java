package unnamed;

import java.net.InetSocketAddress;

/**
 * Host, port, path and resolved socket address of a server endpoint.
 */
public class Endpoint {

    public String host;

    public int port;

    public String path;

    public InetSocketAddress socketAddress;

    /**
     * Sets only host and path; port and socketAddress are left as they are.
     */
    public final void setValues(String host, String path) {
        this.host = host;
        this.path = path;
    }
}
