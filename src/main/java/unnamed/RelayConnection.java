package unnamed;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection to a TURN server.
 *
 */
public class RelayConnection extends StunChannel
{
    static final Logger LOG6 = LoggerFactory.getLogger(RelayConnection.class);

    private boolean permissionGranted;
    private InetSocketAddress lockedAddress;
    private RemoteCandidate pendingCandidate;
    private LocalCandidate relaySession;
    private AudioCodec2 allocationState = AudioCodec2.Unknown;

    
    public RelayConnection(final LocalAddress localAddress, 
            final EndpointConfig configuration, final NetworkGroup socketConfig, final Lock lock)
    {
        super(localAddress, configuration, socketConfig, lock);
        this.localUsername = configuration.username;
        this.localPassword = configuration.password;
        keepAliveMillis = 10 * 60 * 1000; // 10 minutes
        candidateType = CandidateType.Relayed;
    }

    @Override
    protected final String describe()
    {
        return "<Relay " + config.socketAddress + '>';
    }

    @Override
    protected final boolean closeSocket()
    {
        if (transport == null) return false;
        LOG6.info("Closing socket for {}", label);
        

        final EndpointConfig c = (EndpointConfig) config;
        if (c.tcpEnabled)
        {
            // send a request with a zero lifetime, then close the socket shortly after
            final StunMessage msg = createRequest('\u0003');
            final UInt32Attribute uintAttr = new UInt32Attribute();
            uintAttr.setType('\r');
            uintAttr.setValue(0);
            msg.addAttribute(uintAttr);
            
            
            // retransmit the request a few times before the socket is closed
            final ByteBuffer buffer = ByteBuffer.allocate(1400);
            msg.write(buffer);
            buffer.flip();
            final InetSocketAddress socketAddress = c.socketAddress;
            handleData(socketAddress, buffer);
            CancellableTask task = new CancellableTask()
            {
                private int count;

                @Override
                public final void run()
                {
                    handleData(socketAddress, buffer);
                    if (count++ > 4) cancel();
                }
            };
            scheduler.scheduleAfter(task, 20, true);
            transport.onClosing();
            final DatagramConnection transport2 = transport;
            transport = null;
            scheduler.scheduleAfter(new CancellableTask()
            {
                @Override
                public final void run()
                {
                    transport2.close();
                }
            }, 250, false);
        }
        
        return super.closeSocket();
    }

    @Override
    protected final boolean shouldBind(final RemoteCandidate remote)
    {
        if (remoteCandidates.listener.localCandidates.size() > 1)
        {
            return remoteAddresses.containsKey(remote.username);
        }
        return true;
    }

    @Override
    protected final StunMessage createRequest(char type)
    {
        if (type == '\0') type = '\u0003';

        StunMessage msg = StunMessage.create(type);
        msg.setMagicCookie(config.cookie);

        final ByteStringAttribute usernameAttr = new ByteStringAttribute();
        usernameAttr.setType('\u000f');
        usernameAttr.setValue(AddressUtil.toBytes(config.cookie));
        msg.addAttribute(usernameAttr);
        
        final ByteStringAttribute realmAttr = new ByteStringAttribute();
        realmAttr.setType('\u0006');
        realmAttr.setString(config.username);
        msg.addAttribute(realmAttr);

        final EndpointConfig c = (EndpointConfig) config;
        if (c.sslEnabled)
        {
            final ByteStringAttribute nonce = new ByteStringAttribute();
            nonce.setType('\u0007');
            nonce.setString(config.password);
            msg.addAttribute(nonce);
        }

        if (type == '\u0003' && allocationState != AudioCodec2.Unknown)
        {
            final UInt32Attribute stateValue = new UInt32Attribute();
            stateValue.setType('\u8005');
            stateValue.setValue(allocationState.codecId);
            msg.addAttribute(stateValue);
        }
        return msg;
    }

    @Override
    protected final AddressAttribute parseResponse(final StunMessage msg)
    {
        final char type = msg.getMessageType();
        if (type == '\u0113')
        {
            LOG6.warn("{} Received allocate error response", label);
        }
        else if (type == '\u0103')
        {
            final UInt32Attribute lifetimeAttr = msg.getAttribute('\r', UInt32Attribute.class);
            if (lifetimeAttr != null)
            {
                final int lifetimeSeconds = lifetimeAttr.getValue();
                final EndpointConfig c = (EndpointConfig) this.config;
                if (c.udpEnabled)
                {
                    keepAliveMillis = lifetimeSeconds * 1000;
                }
            }
            
            ((EndpointConfig) config).sslEnabled = false;
            return msg.getAttribute('\u0001', AddressAttribute.class);
        }
        return null;
    }

    @Override
    protected final void handleData(final InetSocketAddress remoteAddress, final ByteBuffer buffer)
    {
        // send data to TURN server
        final InetSocketAddress address = config.socketAddress;
        if (address.equals(remoteAddress))
        {
            super.handleData(remoteAddress, buffer);
            return;
        }

        // send data to remote client via TURN server
        if (permissionGranted)
        {
            super.handleData(address, buffer);
            return;
        }

        
        lock.lock();
        try
        {
            if (lockedAddress != null && !lockedAddress.equals(remoteAddress))
            {
                LOG6.warn("Oppss, we are trying to lock to {} while attempting to send data to {}", lockedAddress, remoteAddress);
                return;
            }
            if (lockedAddress == null)
            {
                LOG6.info("Attempting to lock {} to {}", label, remoteAddress);
                lockedAddress = remoteAddress;
            }
        }
        finally
        {
            lock.unlock();
        }


        final StunMessage msg = createRequest('\u0004');

        final AddressAttribute addressAttr = new AddressAttribute();
        addressAttr.setType('\u0011');
        addressAttr.setSocketAddress(remoteAddress);
        msg.addAttribute(addressAttr);
        
        final UInt32Attribute dontFragmentAttr = new UInt32Attribute();
        dontFragmentAttr.setType('\u8001');
        dontFragmentAttr.setValue(1);
        msg.addAttribute(dontFragmentAttr);
        
        final ByteStringAttribute contentAttr = new ByteStringAttribute();
        contentAttr.setType('\u0013');
        final byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        contentAttr.setValue(bytes);
        msg.addAttribute(contentAttr);
        
        final ByteBuffer b = ByteBuffer.allocate(1400);
        msg.write(b);
        b.flip();
        super.handleData(address, b);
    }

    @Override
    protected final void receive(final InetSocketAddress remoteAddress, final ByteBuffer buffer)
    {
        boolean matchesCookie = false;
        if (buffer.remaining() >= 28)
        {
            final int cookie = buffer.getInt(buffer.position() + 24);
            if (config.cookie == cookie)
            {
                matchesCookie = true;
            }
        }

        if (!matchesCookie)
        {
            // not a message for this relay
            if (permissionGranted)
            {
                super.receive(remoteAddress, buffer);
            }
            return;
        }
        
        lock.lock();
        try
        {
            final StunMessage msg = stunMessage;
            if (msg.parse(buffer))
            {
                if (handleResponse(msg))
                {
                    return;
                }

                final char type = msg.getMessageType();
                switch (type)
                {
                    case '\u0104' :
                    {
                        if (permissionGranted) return;
                        
                        final UInt32Attribute att = msg.getAttribute('\u8001', UInt32Attribute.class);
                        if (att == null)
                        {
                            return;
                        }
                        
                        final int code = att.getValue();
                        if ((code & 1) == 0)
                        {
                            return;
                        }
                        
                        permissionGranted = true;
                    }
                    return;

                    case '\u0114' :
                    return;

                    case '\u0115' :
                    {
                        final AddressAttribute senderAddress = msg.getAttribute('\u0012', AddressAttribute.class);
                        if (senderAddress == null)
                        {
                            return;
                        }
                        
                        final InetSocketAddress sourceAddress = senderAddress.getSocketAddress();
                        final ByteStringAttribute contentAttr = msg.getAttribute('\u0013', ByteStringAttribute.class);
                        if (contentAttr == null)
                        {
                            return;
                        }
                        
                        // forward to UDP application
                        final ByteBuffer buffer2 = ByteBuffer.wrap(contentAttr.getValue());
                        super.receive(sourceAddress, buffer2);
                    }
                    return;
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    public final void bindCandidate(final LocalCandidate lc, final RemoteCandidate rc)
    {
        this.relaySession = lc;
        this.pendingCandidate = rc;
    }

    @Override
    protected final void addLocalCandidate(final InetSocketAddress address, final TransportType2 transportType, final boolean fromServer)
    {
        final LocalCandidate relaySession = this.relaySession;
        if (relaySession == null)
        {
            super.addLocalCandidate(address, transportType, fromServer);
            return;
        }
        
        this.relaySession = null;
        relaySession.port = this;
        localCandidate = relaySession;
        reportCandidate();
        
        final RemoteCandidate rc = pendingCandidate;
        if (rc != null)
        {
            pendingCandidate = null;
            rc.port = null;
            final CandidateListener list = remoteCandidates;
            list.listener.addRemoteCandidate(rc);
            list.onCandidateWriteable(this, rc);
            list.onCandidateNominated(this, rc);
        }
    }

    public final void setState(final AudioCodec2 state)
    {
        allocationState = state;
    }
}
