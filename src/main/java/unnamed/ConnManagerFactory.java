/*
 * Apache HttpClient connection-manager factory whose one shared INSTANCE, built in the static
 * initializer, creates a SingleConnectionManager from the given parameters and scheme registry.
 */
package unnamed;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionManagerFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.params.HttpParams;

public final class ConnManagerFactory
implements ClientConnectionManagerFactory {
    
    static final ConnManagerFactory INSTANCE;
    
    static {
        INSTANCE = new ConnManagerFactory();
    }
    
    @Override
    public final ClientConnectionManager newInstance(final HttpParams httpParams, final SchemeRegistry schemeRegistry) {
        // Each call builds a new manager, so clients created through this factory do not share
        // one.
        return new SingleConnectionManager(httpParams, schemeRegistry);
    }
}
