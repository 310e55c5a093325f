package unnamed;

import java.net.InetSocketAddress;

/**
 * User name, password, message cookie and resolved socket address of a relay or STUN endpoint.
 */
public class Endpoint {

    public String username;

    public int cookie;

    public String password;

    public InetSocketAddress socketAddress;

    /**
     * Sets only user name and password; cookie and socketAddress are left as they are.
     */
    public final void setValues(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
