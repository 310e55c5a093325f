/*
 * Sends one location message over the analytics connection in the background. When the connection
 * is down the message is dropped, and an ordinary send also sets AdClient.pendingReconnect, which
 * the next sendLocation call reads. Exceptions are swallowed.
 */
package unnamed;

final class LocationSendTask implements Runnable {
    private AdClient client;

    private boolean reconnect;

    private String xml;

    LocationSendTask(AdClient client, boolean reconnect, String xml) {
        this.client = client;
        this.reconnect = reconnect;
        this.xml = xml;
    }

    @Override
    public final void run() {
        try {
            if(!client.analytics.isConnected()) {
                if (!this.reconnect) {
                    this.client.pendingReconnect = true;
                }
            } else {
                client.analytics.sendPacket(this.xml, (byte) 2);
            }
        } catch (final Exception ex) {
            // ignored
        }
    }
}
