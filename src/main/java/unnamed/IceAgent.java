/*
 * Gathers local ICE candidates for a call by opening ports in stages: a host UDP port, then a STUN
 * port, then a relay port. start records the local address and configuration and calls runStages.
 * runStages creates at most one port per stage, hands it the call's receiver and starts it; ports
 * report candidates back through handlePortResult. Before the relay stage the agent waits for
 * setRole, then delays by a role-dependent amount on the network's scheduler. stop cancels any
 * pending retry, stops all ports and resets role and stage.
 */
package unnamed;

import java.io.IOException;
import java.net.Inet4Address;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IceAgent
{
    static final Logger log = LoggerFactory.getLogger(IceAgent.class);
    /**
     * Null when not running; start checks it to decide whether to stop an earlier run first.
     */
    ServerConfigProvider config;
    NetworkGroup settings;
    private TaskScheduler scheduler;
    /**
     * Pending delayed call back into runStages; it is cancelled at the top of each pass and by
     * stop, so at most one is outstanding.
     */
    private CancellableTask retryTask;
    private LocalAddress localAddress;
    private boolean paused;
    /**
     * Copied into the localPreference of every untrusted candidate reported by this agent's ports.
     */
    private int priority;
    private IceStage stage;

    private IceRole role;
    /**
     * Ports created by runStages and not yet dropped; handlePortResult removes a port that reports
     * no candidate, and stop clears them all.
     */
    private final Set<IcePort> activePorts;
    boolean enabled;
    private final ListenerRef owner;
    final Lock lock;

    IceAgent(ListenerRef call, Lock writeLock)
    {
        stage = IceStage.Udp;
        role = IceRole.No;
        activePorts = new HashSet<>();
        enabled = true;
        owner = call;
        lock = writeLock;
    }

    public static void handlePortResult(IceAgent agent, IcePort port, LocalCandidate candidate)
    {
        // A null candidate means the port produced nothing, so it is stopped and forgotten;
        // otherwise the candidate goes to the call's listener.
        if (candidate != null)
        {
            if (!candidate.trusted)
                candidate.localPreference = agent.priority;

            CallListener.addLocalCandidate(agent.owner.listener, candidate);
        }
        else
        {
            port.stop();
            agent.activePorts.remove(port);
        }
    }

    final void setRole(boolean firstParty)
    {
        // Only the first call after construction or stop has any effect. If runStages earlier
        // returned at the relay stage for lack of a role, this resumes it.
        if (role == IceRole.No)
        {
            role = firstParty ? IceRole.FirstParty : IceRole.SecondParty;
            if (stage == IceStage.Relay)
                runStages();
        }
    }

    public final void start(Inet4Address address, ServerConfigProvider config, NetworkGroup network)
    {
        log.info("Starting ICE allocation on {}", address);
        // A non-null config means an earlier run is active; stopping it first cancels its retry
        // and closes its ports.
        if (this.config != null)
            stop();

        localAddress = new LocalAddress(SocketAddressCache.getSocketAddress(address, 0));
        this.config = config;
        settings = network;
        scheduler = network.scheduler;
        // Resetting to Udp restarts gathering from the first stage, even after stop set Stopped.
        stage = IceStage.Udp;

        runStages();
    }

    final void stop()
    {
        CancellableTask task = retryTask;
        if (task != null)
        {
            task.cancel();
            retryTask = null;
        }

        config = null;
        localAddress = null;
        for (IcePort port : activePorts)
            port.stop();
        activePorts.clear();
        role = IceRole.No;
        stage = IceStage.Stopped;
    }

    final void runStages()
    {
        // Each pass handles one stage, then loops at once, schedules itself for later, or returns.
        // Example: from Udp it makes a host port and loops with delay 0 into Stun. After Stun,
        // with ports present and role FirstParty, it schedules the relay stage 750 ms later; with
        // role No it returns until setRole is called.
        while (true)
        {
            CancellableTask task = retryTask;
            if (task != null)
            {
                task.cancel();
                retryTask = null;
            }

            // A stopped call ends gathering; this is checked again after the port has been
            // started.
            if (CallListener.isStopped(owner.listener))
            {
                stage = IceStage.Done;
                return;
            }

            IceStage nextStage = IceStage.Done;
            PortFactory factory;
            switch (stage)
            {
                default:
                case Done:
                    return;

                case Udp:
                    factory = new PortFactory()
                    {
                        @Override
                        public final IcePort create(LocalAddress address)
                        {
                            UdpChannel channel;
                            // Without host port support the factory returns null, and this stage
                            // adds no port.
                            if (!config.offersHostPort)
                            {
                                channel = null;
                            } else
                            {
                                channel = new UdpChannel(address, settings, lock);
                                // The priorities 1.0, 0.99 and 0.51 become each port's candidate
                                // weight, ranking host above STUN above relay.
                                channel.setPriority(1.0F);
                                channel.setUseDatagramSocket(enabled);
                            }
                            return channel;
                        }
                    };
                    nextStage = IceStage.Stun;
                    break;

                case Stun:
                    factory = new PortFactory()
                    {

                        @Override
                        public final IcePort create(LocalAddress localaddress)
                        {
                            Endpoint endpoint = config.stunConfig;
                            StunChannel stunchannel;
                            if (endpoint == null)
                            {
                                stunchannel = null;
                            } else
                            {
                                stunchannel = new StunChannel(localaddress, endpoint, settings, lock);
                                stunchannel.setPriority(0.99F);
                                stunchannel.setUseDatagramSocket(enabled);
                            }
                            return stunchannel;
                        }
                    };
                    nextStage = IceStage.Relay;
                    break;

                case Relay:
                    factory = new PortFactory()
                    {

                        @Override
                        public final IcePort create(LocalAddress localaddress)
                        {
                            EndpointConfig endpointconfig = config.relayConfig;
                            RelayConnection relayconnection;
                            if (endpointconfig == null)
                            {
                                relayconnection = null;
                            } else
                            {
                                relayconnection = new RelayConnection(localaddress, endpointconfig, settings, lock);
                                relayconnection.setPriority(0.51F);
                                relayconnection.setUseDatagramSocket(enabled);
                                // Binds the relay to the provider's candidates; the base provider
                                // returns null for both.
                                relayconnection.bindCandidate(config.getLocalCandidate(), config.getRemoteCandidate());
                                relayconnection.setState(config.codec);
                            }
                            return relayconnection;
                        }
                    };
                    nextStage = IceStage.Done;
                    break;
            }

            IcePort port = factory.create(localAddress);
            boolean createdPort = false;
            if (port != null)
            {
                activePorts.add(port);
                // The receiver is set before start, so data arriving once the port opens can be
                // delivered.
                port.setReceiver(CallListener.getReceiver(owner.listener));
                try
                {
                    port.start(new IceAgentContext(this));
                }
                catch (IOException ioException)
                {
                    log.warn((new StringBuilder("Cannot start port ")).append(port).toString(), ioException);
                }
                // a port that failed to start still counts as created
                createdPort = true;
            }

            // The stage advances even when no port was made, so a missing STUN server moves
            // straight on to the relay stage.
            stage = nextStage;
            boolean noPorts = !createdPort;
            if (CallListener.isStopped(owner.listener))
            {
                stage = IceStage.Done;
                return;
            }

            int delay;
            switch (stage)
            {
                case Stun:
                    delay = 0;
                    break;

                case Relay:
                    // With no ports at all the relay is tried at once, without waiting for a role.
                    if (activePorts.isEmpty())
                    {
                        delay = 0;
                        break;
                    }
                    switch (role)
                    {
                        case FirstParty:
                            delay = 750;
                            break;

                        case SecondParty:
                            delay = 1500;
                            break;

                        default:
                            // With no role yet, gathering stops here in stage Relay until setRole
                            // restarts it.
                            return;
                    }
                    break;

                default:
                    return;
            }

            // go straight on to the next stage unless a delayed retry applies
            if (delay == 0 || noPorts || paused)
                continue;

            retryTask = new CancellableTask()
            {
                @Override
                public final void run()
                {
                    runStages();
                }
            };
            // Scheduled once, not repeating; the task re-enters runStages, which cancels and
            // clears retryTask before going on.
            scheduler.scheduleAfter(retryTask, delay, false);
            return;
        }
    }

    final void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    final void setPriority(int priority)
    {
        this.priority = priority;
    }
}
