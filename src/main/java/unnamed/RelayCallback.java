/*
 * Receives the server configuration for a call, or null when the relay query failed.
 */
package unnamed;

public abstract interface RelayCallback {

    public abstract void onRelayReady(ServerConfigProvider config);
}
