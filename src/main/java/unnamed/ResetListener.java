/*
 * Forgets the last location message on disconnect and reconnect events, so the next identical
 * location is sent again.
 */
package unnamed;

final class ResetListener implements BunchListener {

    private AdClient client;

    ResetListener(AdClient client) {
        this.client = client;
    }

    @Override
    public final void onEvent(String name, ConnectionEvent event) {
        this.client.lastLocationStanza = null;
    }
}
