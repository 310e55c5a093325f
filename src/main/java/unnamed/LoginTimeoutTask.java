/*
 * Runs when login takes too long: it closes the connection, sets a retry status message naming the
 * vendor, and reopens the stream with the same record.
 */
package unnamed;

import java.io.IOException;

final class LoginTimeoutTask extends CancellableTask {
    private StreamNegotiator owner;
    
    LoginTimeoutTask(StreamNegotiator requester) {
        this.owner = requester;
    }
    
    @Override public final void run() {
        try {
            // Cleared first so that a later cancelLoginTimeout does not act on this task, which is
            // already running.
            owner.loginTimeout = null;
            CallHistoryRecord record = owner.connection.config;
            owner.connection.statusMessage = "Took to long to login to " + record.vendor + ", retrying...";
            owner.connection.close();
            try {
                owner.connection.openStream(record);
            } catch (IOException e) {
                StreamNegotiator.LOG.warn("Wierd error on reconnect attempt", e);
            }
        } catch (Exception e) {
            StreamNegotiator.LOG.warn("Unandled exception", e);
        }
    }
}
