/*
 * Learns the local address used to reach the internet by opening one TCP connection to a fixed
 * public web host, then hands that address to every call action registered in the meantime.
 * register lazily creates a checker whose constructor starts a worker thread for a single check.
 * When the check finishes, the pending actions are processed under the static lock and the
 * instance is dropped, so the next register starts a new check.
 */
package unnamed;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks for reachability to external hosts.
 *
 */
public class ReachabilityChecker
{
    private static final Logger LOG = LoggerFactory.getLogger(ReachabilityChecker.class);

    /**
     * Guards both instance and pendingChecks, since register and the worker thread touch them
     * concurrently.
     */
    private static final Object lock = new Object();

    private static ReachabilityChecker instance;

    private final List<PendingCallAction> pendingChecks = new ArrayList<PendingCallAction>();
    private final Thread worker = new Thread(new Runnable()
    {
        @Override
        public final void run()
        {
            checkReachability();
        }
    }, "reachability check");

    private ReachabilityChecker()
    {
        worker.start();
    }

    final void checkReachability()
    {
        InetAddress address; 
        
        // Stays null if the connection fails, and the pending actions are then still processed
        // with that null address.
        address =null;
        // try-with-resources closes the socket as soon as the local address is read; connect waits
        // up to 60000 ms.
        try (final Socket testSocket = new Socket())
        {
            testSocket.connect(new InetSocketAddress("www.google.com", 80), 60000);
            address = testSocket.getLocalAddress();
        }
        catch (IOException ignored)
        {
            LOG.info("Cannot connect to google, will assume that there is no connectivity");
        }

        synchronized (lock)
        {
            for (PendingCallAction action: pendingChecks)
            {
                try
                {
                    // Skips any action whose call is no longer the manager's current call, so a
                    // finished call is not updated.
                    if (action.call != CallSessionHandler.currentCallOf(action.manager))
                    {
                        CallSessionHandler.getLog().warn("Call is gone after detecting reachability");
                        continue;
                    }
                    CallSessionHandler.getLog().info("Detected alternative reachability {}", address);
                    action.call.localAddressKnown = true;
                    action.call.localAddress = (Inet4Address) address;
                    if (action.action != null) action.action.run();
                }
                catch (Exception e)
                {
                    // A failing action is logged and the loop moves on to the remaining ones.
                    LOG.warn("An error occurred during reachability notification", e);
                }
            }

            // Clearing the instance under the same lock means a register arriving afterwards
            // creates a new checker instead of adding to this finished list.
            instance = null;
        }
    }

    public static void register(PendingCallAction action)
    {
        synchronized(lock)
        {
            if (instance == null) instance = new ReachabilityChecker();
            instance.pendingChecks.add(action);
        }
    }
}
