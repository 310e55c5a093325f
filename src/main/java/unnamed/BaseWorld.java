/*
 * Connection holder for an XmppService: each setConnection call hands the connection to the
 * superclass, then builds five modules on that same connection; start runs the superclass start
 * off the main thread and only logs its IOException.
 */
package unnamed;

import com.elderix.intandroid.service.XmppService;

import java.io.IOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection holder that attaches the failure, attachment, roster, presence and relay modules to
 * each new connection.
 */
public class BaseWorld extends ConnectionHolder {

    static final Logger LOG = LoggerFactory.getLogger(BaseWorld.class);
    public final XmppService service;

    public BaseWorld(XmppService service) {
        this.service = service;
    }

    @Override
    public synchronized void setConnection(XmppConnection connection) {
        super.setConnection(connection);

        addModule(new FailureNotifier(connection));
        addModule(new AttachmentResolver(connection));        
        // The only one of these five modules that also receives the holder itself, not just the
        // connection.
        addModule(new ContactNameUpdater(connection, this));
        addModule(new PresenceFeature(connection));
        addModule(new RelayManager(connection));
    }

    /**
     * Callers never see a start failure: on the main thread the method returns before the work
     * runs, and on both paths an IOException is caught and logged.
     */
    @Override
    public final synchronized void start(final CallHistoryRecord callRecord) {
        // On the main thread the start is handed over to a background thread
        if (UiThreads.isOnMainThread()) {
            UiThreads.instance.executeInBackground(new Runnable() {
                public final void run() {
                    try {
                        // The qualified super call reaches the inherited start; an unqualified
                        // start here would dispatch back into this override.
                        BaseWorld.super.start(callRecord);
                    } catch (IOException e) {
                        LOG.error("Cannot start world for " + callRecord.getJid(), e);
                    }
                }
            });
        } else {
            try {
                super.start(callRecord);
            } catch (IOException e) {
                LOG.error("Cannot start world for " + callRecord.getJid(), e);
            }
        }
    }
}
