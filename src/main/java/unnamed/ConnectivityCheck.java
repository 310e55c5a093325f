/*
 * Drives one connectivity check toward a remote candidate. scheduleTasks starts a repeating resend
 * of the same STUN request and a one-shot timeout, and cancel stops both and removes the check
 * from its owning port. The resend and cancel paths take the owner's lock, so they run in turn
 * with the port's other locked work; scheduleTasks itself does not lock.
 */
package unnamed;

import java.net.InetSocketAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the connectivity between two candidates.
 *
 */
final class ConnectivityCheck
{
    static final Logger LOG = LoggerFactory.getLogger(ConnectivityCheck.class);

    /**
     * Null until scheduled and again after cancel; scheduleTasks creates a task only while this is
     * null, so repeated calls do not stack resends.
     */
    private CancellableTask retransmitTask;
    private CancellableTask timeoutTask;

    final StunMessage request;
    final RemoteCandidate remoteCandidate;
    final IcePort owner;
    
    ConnectivityCheck(final StunMessage request, final RemoteCandidate remote, final IcePort owner)
    {
        this.request = request;
        this.remoteCandidate = remote;
        this.owner = owner;
    }

    /**
     * Each field is cleared after its task is cancelled, so a later scheduleTasks call would start
     * fresh tasks.
     */
    final void cancel()
    {
        owner.lock.lock();
        try
        {
            if (retransmitTask != null)
            {
                retransmitTask.cancel();
                retransmitTask = null;
            }
            if (timeoutTask != null)
            {
                timeoutTask.cancel();
                timeoutTask = null;
            }
            owner.removeCheck(this);
        }
        finally
        {
            owner.lock.unlock();
        }
    }

    final void scheduleTasks(final TaskScheduler scheduler)
    {
        if (retransmitTask == null)
        {
            retransmitTask = new CancellableTask()
            {
                @Override
                public final void run()
                {
                    owner.lock.lock();
                    try
                    {
                        // The address is looked up on every resend, so an address the port learns
                        // after the check started is used for later attempts.
                        final InetSocketAddress address = owner.getRemoteAddress(remoteCandidate);
                        owner.sendStun(request, address);
                    }
                    finally
                    {
                        owner.lock.unlock();
                    }
                }
            };
            // Repeats every 275 ms; the true flag means repeating, as with the keep-alive
            // scheduling in StunChannel.
            scheduler.scheduleAfter(retransmitTask, 275, true);
        }
        
        if (timeoutTask == null)
        {
            timeoutTask = new CancellableTask()
            {
                @Override
                public final void run()
                {
                    LOG.info("Cancel interval expired for {} to {}", owner.label, remoteCandidate);
                    ConnectivityCheck.this.cancel();
                }
            };
            // Fires once after 18800 ms unless cancelled first, and then ends the check through
            // cancel, which also stops the resend task.
            scheduler.scheduleAfter(timeoutTask, 18800, false);
        }
    }

}
