/*
 * Apache single-connection manager that differs from its parent only in the connection operator it
 * builds, a ConnectionOperator over the same scheme registry.
 */
package unnamed;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

public final class SingleConnectionManager
extends SingleClientConnManager {
    
    public SingleConnectionManager(final HttpParams httpParams, final SchemeRegistry schemeRegistry) {
        super(httpParams, schemeRegistry);
    }
    
    /**
     * Called by the parent class to create its operator, so every connection this manager opens
     * goes through ConnectionOperator.
     */
    protected final ClientConnectionOperator createConnectionOperator(final SchemeRegistry schemeRegistry) {
        return new ConnectionOperator(schemeRegistry);
    }
}
