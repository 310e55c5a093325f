package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IcePort
{
    static final Logger log = LoggerFactory.getLogger(IcePort.class);

    protected String label;
    protected LocalCandidate localCandidate;
    protected CandidateType candidateType;
    protected CandidateListener remoteCandidates;
    protected boolean stopped;
    private boolean started;
    private CancellableTask keepAliveTask;
    private final Collection<ConnectivityCheck> checks;
    Set<String> triggered;
    public final Lock lock;
    protected LocalAddress localAddress;
    protected final TaskScheduler scheduler;
    protected String localUsername;
    protected String localPassword;
    private ReceiverAdapter receiver;
    private float priority;
    private IceAgentContext context;
    protected final StunMessage stunMessage;

    public IcePort(LocalAddress address, TaskScheduler scheduler, Lock lock)
    {
        checks = new HashSet<>();
        triggered = new HashSet<>();

        this.lock = lock;
        localAddress = address;
        this.scheduler = scheduler;
        localUsername = StringUtils.randomString(16);
        localPassword = StringUtils.randomString(16);
        priority = -1F;
        stunMessage = new StunMessage();
    }

    public final void start(IceAgentContext context)
        throws SocketException
    {
        lock.lock();
        try
        {
            this.context = context;
            open();
        }
        finally
        {
            lock.unlock();
        }
        log.info("ICE port {} started", this);
    }

    public final void stop()
    {
        log.info("stopping ICE port {}", this);
        lock.lock();
        try
        {
            stopped = true;
            try
            {
                if (!closeSocket())
                    return;
            }
            catch (RuntimeException ex)
            {
                log.warn("An errror occurred while closing socket " + label, ex);
            }
            for (Iterator iterator = (new ArrayList(checks)).iterator(); iterator.hasNext();)
            {
                ConnectivityCheck check = (ConnectivityCheck)iterator.next();
                check.cancel();
            }

            if (localCandidate != null)
                localCandidate.port = null;
            localCandidate = null;
            context = null;
            if (keepAliveTask != null)
            {
                keepAliveTask.cancel();
                keepAliveTask = null;
                triggered.clear();
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    public final void setReceiver(ReceiverAdapter receiver)
    {
        this.receiver = receiver;
    }

    public final void setRemoteCandidates(CandidateListener remoteCandidates)
    {
        this.remoteCandidates = remoteCandidates;
    }

    protected boolean closeSocket()
    {
        context = null;
        receiver = null;
        remoteCandidates = null;
        return true;
    }

    public final void send(RemoteCandidate candidate, ByteBuffer data)
    {
        lock.lock();
        InetSocketAddress address;
        try
        {
            if (!started)
            {
                started = true;
                startKeepAlive();
            }
            address = getRemoteAddress(candidate);
        }
        finally
        {
            lock.unlock();
        }
        handleData(address, data);
    }

    protected void receive(InetSocketAddress socketaddr, ByteBuffer buffer)
    {
        lock.lock();
        try
        {
            int startPos = buffer.position();
            if (stunMessage.parse(buffer))
            {
                handleStun(socketaddr, stunMessage);
                return;
            }

            ((Buffer) buffer).position(startPos);
        }
        finally
        {
            lock.unlock();
        }
        deliverData(buffer);
    }

    protected final void deliverData(ByteBuffer data)
    {
        ReceiverAdapter receiver = this.receiver;
        if (receiver != null)
        {
            LocalCandidate candidate;
            candidate = localCandidate;
            receiver.listener.selectedLocal = candidate;
            AudioSink output = receiver.listener.audioSink;
            if (output != null)
                output.write(data);
        } 
    }

    protected final void handleStun(InetSocketAddress address, StunMessage message)
    {
        if (localCandidate == null)
            return;
        char messageClass = message.getMessageType();
        if (messageClass <= '\u0100')
        {
            char messageType = message.getMessageType();
            if (remoteCandidates == null)
                return;

            ByteStringAttribute byteSA = message.getAttribute('\u0006', ByteStringAttribute.class);
            if (byteSA == null)
                return;

            String username = byteSA.getString();
            if (username == null)
                return;

            // the requester's username is our username followed by its own
            if (username.startsWith(localCandidate.username))
            {
                String remoteUsername = username.substring(localCandidate.username.length());
                RemoteCandidate candidate = remoteCandidates.getRemoteCandidate(remoteUsername);
                if (candidate == null)
                    return;

                switch (messageType){
                
                default:
                    break; 

                case '\u0001':
                    sendStun(message.createResponse(address), address);
                    remoteCandidates.onCandidateNominated(this, candidate);
                    onCandidateSelected(candidate, address);
                    break;
                }
            }
        }
        else if (messageClass <= '\u0110')
        {
            if (stopped)
            {
                if (keepAliveTask != null)
                    keepAliveTask.cancel();
                keepAliveTask = null;
                return;
            }

            if (message.getMessageType() == '\u0101')
            {
                Iterator iterator = checks.iterator();
                ConnectivityCheck check;
                do
                {
                    if (!iterator.hasNext())
                    {
                        check = null;
                        break;
                    }
                    check = (ConnectivityCheck)iterator.next();
                } while (!message.matches(check.request));

                if (check != null)
                {
                    ByteStringAttribute byteSA = check.request.getAttribute('\u0006', ByteStringAttribute.class);
                    if (byteSA == null)
                        check = null;
                    else
                    {
                        String usernameA = byteSA.getString();
                        byteSA = message.getAttribute('\u0006', ByteStringAttribute.class);
                        if (byteSA == null)
                            check = null;
                        else if (!StringUtils.areEqual(usernameA, byteSA.getString()))
                            check = null;
                    }
                }
                if (check == null)
                    return;

                check.cancel();
                RemoteCandidate remoteCandidate = check.remoteCandidate;
                if (remoteCandidates != null && remoteCandidates.onCandidateWriteable(this, remoteCandidate))
                {
                    triggered.add(remoteCandidate.username);
                    if (keepAliveTask == null)
                    {
                        keepAliveTask = new CancellableTask()
                        {
                            @Override
                            public final void run()
                            {
                                if (stopped)
                                    log.warn("Fired keep alive while port is stopped");
                                lock.lock();
                                try
                                {
                                    for (String remoteUsername : triggered)
                                    {
                                        RemoteCandidate remoteCandidate = remoteCandidates.getRemoteCandidate(remoteUsername);
                                        if (remoteCandidate != null && remoteCandidate.port == IcePort.this)
                                            createBinding(remoteCandidate);
                                    } 
                                }
                                finally
                                {
                                    lock.unlock();
                                }
                            }
                        };

                        scheduler.scheduleAfter(keepAliveTask, 17800L, true);
                    }
                }
                return;
            }
        }
    }

    final void removeCheck(ConnectivityCheck check)
    {
        checks.remove(check);
    }

    protected final void sendStun(StunMessage message, InetSocketAddress address)
    {
        ByteBuffer buffer = ByteBuffer.allocate(2800);
        message.write(buffer);
        ((Buffer) buffer).flip();

        handleData(address, buffer);
    }

    protected boolean shouldBind(RemoteCandidate remotecandidate)
    {
        return true;
    }

    public final void createBinding(RemoteCandidate remote)
    {
        lock.lock();
        try {
            if (!shouldBind(remote))
                return;

            log.info("Performing binding from {} to {}", label, remote);
            StunMessage request = StunMessage.create('\001');
            String username = remote.username + localCandidate.username;
            ByteStringAttribute attrib = new ByteStringAttribute();
            attrib.setType('\u0006');
            attrib.setString(username);
            request.addAttribute(attrib);

            sendStun(request, getRemoteAddress(remote));

            ConnectivityCheck check = new ConnectivityCheck(request,remote, this);
            check.scheduleTasks(scheduler);
            checks.add(check);
        } finally {
            lock.unlock();
        }

    }

    public final void removeTriggered(RemoteCandidate candidate)
    {
        lock.lock();
        try {
            String username = candidate.username;
            if (!triggered.remove(username))
                return;
            if (triggered.isEmpty() && keepAliveTask != null)
            {
                keepAliveTask.cancel();
                keepAliveTask = null;
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    protected void onCandidateSelected(RemoteCandidate candidate, InetSocketAddress address)
    {}

    protected InetSocketAddress getRemoteAddress(RemoteCandidate remote)
    {
        return remote.address;
    }

    protected void addLocalCandidate(InetSocketAddress address, TransportType2 upd, boolean flag)
    {
        LocalCandidate candidate = new LocalCandidate(address);
        candidate.type = candidateType;
        candidate.weight = priority;
        candidate.foundation = localAddress.getInterfaceName();
        candidate.port = this;
        candidate.username = localUsername;
        candidate.password = localPassword;
        localCandidate = candidate;
        reportCandidate();
    }

    protected final void reportCandidate()
    {
        IceAgent.handlePortResult(context.agent, this, localCandidate);
    }

    @Override
    public String toString()
    {
        return label != null ? label : (new StringBuilder("Ice Port: ")).append(localAddress).toString();
    }

    public final void setPriority(float priority)
    {
        this.priority = priority;
    }


    public final float getPriority()
    {
        return priority;
    }
    public final LocalCandidate getLocalCandidate()
    {
        return localCandidate;
    }
    protected abstract void open()
        throws SocketException;

    public abstract void setRunning(boolean flag);

    protected abstract void handleData(InetSocketAddress inetsocketaddress, ByteBuffer bytebuffer);

    protected abstract void startKeepAlive();
}
