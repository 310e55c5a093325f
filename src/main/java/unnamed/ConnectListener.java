/*
 * When the analytics connection reports it is initialized, sends the current location again,
 * marked as a reconnect so AdClient's duplicate check does not suppress it.
 */
package unnamed;

import android.location.Location;

final class ConnectListener implements BunchListener {

    private AdClient client;

    ConnectListener(AdClient client) {
        this.client = client;
    }

    @Override
    public final void onEvent(String name, ConnectionEvent event) {
        AdClient.LOG.info("Ad stream connected");

        // If no location is known yet, nothing is sent.
        final Location handDelivered = LocationProvider.INSTANCE.getLocation();
        if (handDelivered != null) {
            this.client.sendLocation(handDelivered, true);
        }
    }
}
