/*
 * Apache HttpClient operator whose openConnection connects through the addresses
 * DnsResolver.resolveAll returns, in array order, stopping at the first success. A layered scheme
 * factory never connects by itself: the TCP connect uses a plain factory and the layered factory
 * then wraps the connected socket. Only the last address's failure is thrown.
 * updateSecureConnection layers over an already open connection, and both paths apply socket
 * options through prepareSocket.
 */
package unnamed;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import org.apache.http.HttpHost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Connection operator that tries each resolved address of the target host in turn.
 */
public final class ConnectionOperator extends DefaultClientConnectionOperator {
    /**
     * Used for the raw TCP connect whenever the scheme's own factory is layered, so connecting and
     * layering are separate steps.
     */
    private static final PlainSocketFactory plainSocketFactory = new PlainSocketFactory();
    /**
     * The scheme registry for looking up socket factories.
     */
    private SchemeRegistry schemeRegistry;

    public ConnectionOperator(SchemeRegistry schemeRegistry) {
        super(schemeRegistry);
        this.schemeRegistry = schemeRegistry;
    }

    @Override
    public final OperatedClientConnection createConnection() {
        return new DefaultClientConnection();
    }

    @Override
    public final void openConnection(OperatedClientConnection conn,
                                     HttpHost target,
                                     InetAddress local,
                                     HttpContext context,
                                     HttpParams params)
            throws IOException {
        if (conn == null) {
            throw new IllegalArgumentException
                    ("Connection must not be null.");
        }
        if (target == null) {
            throw new IllegalArgumentException
                    ("Target host must not be null.");
        }
        if (params == null) {
            throw new IllegalArgumentException
                    ("Parameters must not be null.");
        }

        if (conn.isOpen()) {
            throw new IllegalArgumentException
                    ("Connection must not be open.");
        }

        final Scheme schm = schemeRegistry.getScheme(target.getSchemeName());
        final SocketFactory sf = schm.getSocketFactory();

        final SocketFactory plain_sf;
        final LayeredSocketFactory layered_sf;
        // A non-layered factory both creates and connects the socket itself, and no wrapping step
        // follows.
        if (sf instanceof LayeredSocketFactory) {
            plain_sf = plainSocketFactory;
            layered_sf = (LayeredSocketFactory) sf;
        } else {
            plain_sf = sf;
            layered_sf = null;
        }

        InetAddress[] addresses = DnsResolver.resolveAll(target.getHostName());
        for (int i = 0; i < addresses.length; i++) {
            final InetAddress address = addresses[i];
            Socket sock = plain_sf.createSocket();

            // Binds the still unconnected socket to conn before the blocking connect, so conn
            // already holds the socket that is being opened.
            conn.opening(sock, target);

            try {
                // Connects to the numeric address string, so this resolved address is used as is;
                // resolvePort substitutes the scheme default when the target has no port, e.g.
                // port -1 on a scheme registered with 80 gives 80; local port 0 asks for no
                // particular local port.
                Socket connsock = plain_sf.connectSocket(sock,
                        address.getHostAddress(),
                        schm.resolvePort(target.getPort()),
                        local, 0, params);
                // The factory may return a different socket than it was given; conn is then
                // re-bound to the one actually connected.
                if (sock != connsock) {
                    sock = connsock;
                    conn.opening(sock, target);
                }
                prepareSocket(sock, context, params);
                if (layered_sf != null) {
                    // The layered socket gets the host name rather than the address, and autoClose
                    // true, so closing it also closes the TCP socket beneath.
                    Socket layeredsock = layered_sf.createSocket(sock,
                            target.getHostName(),
                            schm.resolvePort(target.getPort()),
                            true);
                    if (layeredsock != sock) {
                        conn.opening(layeredsock, target);
                    }
                    sock = layeredsock;
                }

                // Security is judged by the scheme's own factory on the final socket; break ends
                // the address loop after the first success.
                conn.openCompleted(sf.isSecure(sock), params);
                break;
            } catch (SocketException e) {
                if (i == addresses.length - 1) {
                    ConnectException ex;
                    if (e instanceof ConnectException) {
                        ex = (ConnectException) e;
                    } else {
                        ex = new ConnectException(e.getMessage());
                        ex.initCause(e);
                    }
                    throw new HttpHostConnectException(target, ex);
                }
            } catch (ConnectTimeoutException e) {
                if (i == addresses.length - 1) {
                    throw e;
                }
            }
        }
    }

    @Override
    public final void updateSecureConnection(OperatedClientConnection conn,
                                             HttpHost target,
                                             HttpContext context,
                                             HttpParams params)
            throws IOException {
        if (conn == null) {
            throw new IllegalArgumentException
                    ("Connection must not be null.");
        }
        if (target == null) {
            throw new IllegalArgumentException
                    ("Target host must not be null.");
        }
        if (params == null) {
            throw new IllegalArgumentException
                    ("Parameters must not be null.");
        }

        if (!conn.isOpen()) {
            throw new IllegalArgumentException
                    ("Connection must be open.");
        }

        final Scheme schm = schemeRegistry.getScheme(target.getSchemeName());
        if (!(schm.getSocketFactory() instanceof LayeredSocketFactory)) {
            throw new IllegalArgumentException
                    ("Target scheme (" + schm.getName() +
                            ") must have layered socket factory.");
        }

        LayeredSocketFactory lsf = (LayeredSocketFactory) schm.getSocketFactory();
        final Socket sock;
        try {
            // Wraps the socket conn already holds, with autoClose true; conn.update then swaps in
            // the layered socket and its security flag for the target.
            sock = lsf.createSocket(conn.getSocket(),
                    target.getHostName(),
                    schm.resolvePort(target.getPort()),
                    true);
        } catch (ConnectException ex) {
            throw new HttpHostConnectException(target, ex);
        }
        prepareSocket(sock, context, params);
        conn.update(sock, target, lsf.isSecure(sock), params);
    }

    /**
     * Performs standard initializations on a newly created socket.
     *
     * @param sock    the socket to prepare
     * @param context the context for the connection
     * @param params  the parameters from which to prepare the socket
     * @throws IOException in case of an IO error
     */
    protected final void prepareSocket(Socket sock,
                                       HttpContext context,
                                       HttpParams params)
            throws IOException {

        // Timeout and no-delay come straight from params; for linger a negative value leaves the
        // socket default, 0 disables it, and a positive n such as 5 enables a 5-second linger.
        sock.setTcpNoDelay(HttpConnectionParams.getTcpNoDelay(params));
        sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));

        int linger = HttpConnectionParams.getLinger(params);
        if (linger >= 0) {
            sock.setSoLinger(linger > 0, linger);
        }
    }

}
