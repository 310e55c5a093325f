package unnamed;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles some operations on UDP port that are shared between connections to a STUN server AND facilitates data
 * transmission with remote UDP ports.
 *
 */
public class StunChannel extends UdpChannel
{
    static final Logger LOG5 = LoggerFactory.getLogger(StunChannel.class);

    private InetSocketAddress mappedAddress;
    CancellableTask retransmitTask;
    CancellableTask keepAliveTask2;
    CancellableTask timeoutTask;
    StunMessage pendingRequest;
    protected final Map<String, InetSocketAddress> remoteAddresses = new HashMap<String, InetSocketAddress>();
    protected final Endpoint config;
    protected int keepAliveMillis;


    public StunChannel(final LocalAddress localAddress,
            final Endpoint cfg, final NetworkGroup socketConfig, final Lock lock)
    {
        super(localAddress, socketConfig, lock);
        this.config = cfg;
        candidateType = CandidateType.Reflexive;
        keepAliveMillis = 10000;
        connectOnOpen = false;
    }

    @Override
    protected String describe()
    {
        return "<STUN " + config.socketAddress + '>';
    }

    @Override
    protected final void open() throws SocketException
    {
        connectOnOpen = false;
        super.open();
        sendBinding();
    }

    @Override
    protected boolean closeSocket()
    {
        if (!super.closeSocket()) return false;
        
        if (retransmitTask != null)
        {
            retransmitTask.cancel();
            retransmitTask = null;
        }
        if (keepAliveTask2 != null)
        {
            keepAliveTask2.cancel();
            keepAliveTask2 = null;
        }
        if (timeoutTask != null)
        {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        pendingRequest = null;
        
        return true;
    }

    final void sendBinding()
    {
        final StunMessage msg = createRequest('\0');
        pendingRequest = msg;
        sendMessage(msg);
    }

    private void sendMessage(final StunMessage msg)
    {
        if (stopped)
        {
            cancelTimers();
            return;
        }
        
        final ByteBuffer buffer = ByteBuffer.allocate(1400);
        msg.write(buffer);
        buffer.flip();
        handleData(config.socketAddress, buffer);

        if (retransmitTask == null)
        {
            retransmitTask = new CancellableTask()
            {
                @Override
                public final void run()
                {
                    if (stopped)
                    {
                        cancelTimers();
                        return;
                    }

                    final StunMessage pendingRequest2 = pendingRequest;
                    if (pendingRequest2 != null)
                    {
                        sendMessage(pendingRequest2);
                    }
                    else
                    {
                        sendBinding();
                    }
                }
            };
            scheduler.scheduleAfter(retransmitTask, 130, true);
        }
        
        if (timeoutTask == null)
        {
            timeoutTask = new CancellableTask()
            {
                @Override
                public final void run()
                {
                    if (stopped)
                    {
                        cancelTimers();
                        return;
                    }
                    
                    // no response
                    LOG5.info("STUN binding {} timed out", label);
                    timeoutTask = null;
                    if (retransmitTask != null)
                    {
                        retransmitTask.cancel();
                        retransmitTask = null;
                    }
                    if (keepAliveTask2 != null)
                    {
                        reportCandidate();
                    }
                }
            };
            scheduler.scheduleAfter(timeoutTask, 2000, false);
        }
    }

    final void cancelTimers()
    {
        if (retransmitTask != null) retransmitTask.cancel();
        retransmitTask = null;
        if (timeoutTask != null) timeoutTask.cancel();
        timeoutTask = null;
        if (keepAliveTask2 != null) keepAliveTask2.cancel();
        keepAliveTask2 = null;
    }

    protected StunMessage createRequest(final char t)
    {
        final char type = t == '\0' ? '\u0001' : t;
        
        final StunMessage msg = new StunMessage();
        msg.setMessageType(type);
        msg.setMagicCookie(config.cookie);
        msg.randomizeTransactionId();
        return msg;
    }

    protected AddressAttribute parseResponse(final StunMessage msg)
    {
        final char type = msg.getMessageType();
        if (type != '\u0101') return null;

        return msg.getAttribute('\u0001', AddressAttribute.class);
    }

    @Override
    protected void receive(final InetSocketAddress remoteAddress, final ByteBuffer buffer)
    {
        boolean lockHeld = false;
        lock.lock();
        try
        {
            lockHeld = true;
            
            final int position = buffer.position();
            buffer.position(0);
            if (stunMessage.parse(buffer))
            {
                // handle message
                if (!handleResponse(stunMessage))
                {
                    super.handleStun(remoteAddress, stunMessage);
                }
            }
            else
            {
                // restore buffer for superclass
                buffer.position(position);
                
                // give back lock before calling superclass
                lockHeld = false;
                lock.unlock();
                
                // give the buffer to the superclass
                super.deliverData(buffer);
            }
        }
        finally
        {
            if (lockHeld)
            {
                lock.unlock();
            }
        }
    }

    protected final boolean handleResponse(final StunMessage msg)
    {
        // sanity check
        final StunMessage req = pendingRequest;
        if (req == null || !req.matches(msg)) return false;

        final AddressAttribute addressAttr = parseResponse(msg);
        if (addressAttr != null)
        {
            boolean firstMapping = false;
            if (mappedAddress == null)
            {
                mappedAddress = addressAttr.getSocketAddress();
                if (mappedAddress == null)
                {
                    return false;
                }
                connectOnOpen = true;
                firstMapping = true;
            }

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
            if (keepAliveTask2 == null)
            {
                keepAliveTask2 = new CancellableTask()
                {
                    @Override
                    public final void run()
                    {
                        if (stopped)
                        {
                            cancelTimers();
                            return;
                        }
                        
                        sendBinding();
                    }
                };
                try
                {
                    scheduler.scheduleAfter(keepAliveTask2, keepAliveMillis, true);                    
                }
                catch(Exception e)
                {
                    // the timer may already be stopped
                    LOG5.info("Cannot schedule keep alive timer - are we dead?", e);
                }
            }

            if (firstMapping)
            {
                addLocalCandidate(mappedAddress, TransportType2.UDP, true);
            }
            return true;
        }
        return false;
    }

    @Override
    protected final void onCandidateSelected(final RemoteCandidate remoteCandidate, final InetSocketAddress address)
    {
        final String username = remoteCandidate.username;
        if (!remoteAddresses.containsKey(username))
        {
            remoteAddresses.put(username, address);
            if (remoteCandidate.port == null)
            {
                LOG5.info("{} received candidate {} to which we cannot write otherwise, perform reactive binding",
                        label, remoteCandidate);
                createBinding(remoteCandidate);
            }
        }
    }

    @Override
    protected final InetSocketAddress getRemoteAddress(final RemoteCandidate rc)
    {
        final String username = rc.username;
        final InetSocketAddress found = remoteAddresses.get(username);
        return found == null ? rc.address : found;
    }

    @Override
    protected boolean shouldBind(final RemoteCandidate candidate)
    {
        return remoteAddresses.containsKey(candidate.username) || candidate.type != CandidateType.Relayed
                || remoteCandidates.listener.localCandidates.size() <= 1;
    }
    
}
