/*
 * Holds one call's ICE state: local and remote candidates keyed by username, the agent, and a
 * network group whose scheduler runs timed work. start clears the maps and asks the relay config
 * for a relay, and IceConfigCallback later starts the group and the agent. Local-remote bindings
 * are made only after allowOutbound, for every pair, whichever side arrives later.
 * CandidateListener keeps selectedRemote current as ports become writeable, and sendData uses it.
 */
package unnamed;

import java.io.IOException;
import java.net.Inet4Address;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallListener {
    private static final Logger LOG = LoggerFactory.getLogger(CallListener.class);
    private boolean controlling;
    public final CallRef callRef;
    public final Inet4Address localAddress;
    public final ServerConfigProvider relayConfig;
    public final IceAgent agent;
    /**
     * start copies this into the agent, so disable affects only a later start.
     */
    private boolean enabled = true;
    /**
     * Volatile because sendData reads them without the lock.
     */
    public volatile LocalCandidate selectedLocal;
    public volatile RemoteCandidate selectedRemote;
    public final NetworkGroup networkGroup;
    /**
     * Shared with the IceAgent, which receives it in the constructor; addLocalCandidate and
     * sendOutboundBindings hold it while touching the candidate maps.
     */
    final Lock lock = new ReentrantLock();
    /**
     * Off until allowOutbound, and stop turns it off again; while it is off, no bindings are
     * created.
     */
    boolean outboundAllowed;
    public final Map<String, LocalCandidate> localCandidates = new HashMap<String, LocalCandidate>();
    public final Map<String, RemoteCandidate> remoteCandidates = new HashMap<String, RemoteCandidate>();
    public AudioSink audioSink;
    public int priority = 7;
    boolean stopped;
    private String name;
    final CandidateListener candidateListener = new CandidateListener(this);
    private final ReceiverAdapter receiver = new ReceiverAdapter(this);

    /**
     * The network group is named "ice-" plus the name, or just "ice" when the name is empty; the
     * name "a" gives "ice-a".
     */
    public CallListener(String iceName, CallRef ref, ServerConfigProvider config, Inet4Address address) throws IOException {
        this.name = iceName;
        this.callRef = ref;
        this.relayConfig = config;
        this.localAddress = address;
        this.networkGroup = new NetworkGroup("ice" + (StringUtils.isEmpty(iceName) ? "" : "-" + iceName), this.localAddress);
        this.agent = new IceAgent(new ListenerRef(this), this.lock);
    }

    // Registers a local candidate and binds it to every known remote candidate.
    static void addLocalCandidate(CallListener listener, LocalCandidate local) {
        listener.lock.lock();
        try {
            // A candidate with the same username replaces the earlier one. The StreamAddTask is
            // scheduled even before outbound is allowed; only the bindings wait.
            listener.localCandidates.put(local.username, local);
            local.port.setRemoteCandidates(listener.candidateListener);
            CallRef ref = listener.callRef;
            LocalCandidate[] added = {local};
            listener.networkGroup.scheduler.schedule(new StreamAddTask(ref, added));
            if (!listener.outboundAllowed) {
                return;
            }
            for (RemoteCandidate candidate : new ArrayList<RemoteCandidate>(listener.remoteCandidates.values())) {
                listener.bind(candidate, local);
            }
        } finally {
            listener.lock.unlock();
        }
    }

    /**
     * True when no remote is selected; with one selected, true only if no remote candidate is
     * nominated.
     */
    static boolean hasNoNominatedRemote(CallListener listener) {
        if (listener.selectedRemote != null) {
            for (RemoteCandidate candidate : listener.remoteCandidates.values()) {
                if (candidate.nominated) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isStopped(CallListener listener) {
        return listener.stopped;
    }

    public static ReceiverAdapter getReceiver(CallListener listener) {
        return listener.receiver;
    }

    static boolean isDebugEnabled() {
        return false;
    }

    public static Logger logger() {
        return LOG;
    }

    /**
     * Resets the candidate maps and the stopped flag and copies enabled into the agent; the agent
     * itself starts later, from IceConfigCallback, once the relay request answers.
     */
    public final void start() {
        LOG.info("Starting ICE: {}", this.name);
        this.stopped = false;
        this.localCandidates.clear();
        this.remoteCandidates.clear();
        this.agent.enabled = this.enabled;
        this.relayConfig.requestRelay(new IceConfigCallback(this));
    }

    /**
     * The queued task clears the candidates and the selection, stops the agent, and stops the
     * network group 250 ms later through the group's own scheduler.
     */
    public final void stop() {
        if (this.stopped) {
            LOG.info("ICE {} had been stopped already", this.name);
            return;
        }
        LOG.info("Stopping ICE {}", this.name);
        this.networkGroup.execute(new CancellableTask() {
            @Override
            public final void run() {
                stopped = true;
                localCandidates.clear();
                remoteCandidates.clear();
                outboundAllowed = false;
                selectedLocal = null;
                selectedRemote = null;
                agent.stop();
                networkGroup.scheduler.scheduleAfter(new CancellableTask() {
                    @Override
                    public final void run() {
                        networkGroup.stop();
                    }
                }, 250L, false);
            }
        });
    }

    /**
     * Checks outboundAllowed before taking the lock, then binds the remote candidate to each local
     * candidate.
     */
    private void sendOutboundBindings(RemoteCandidate candidate) {
        if (!this.outboundAllowed) {
            LOG.info("ICE Outbound bindings prohibited");
            return;
        }
        this.lock.lock();
        try {
            for (LocalCandidate local : this.localCandidates.values()) {
                bind(candidate, local);
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Checks outboundAllowed again and skips a local candidate that has no port.
     */
    final void bind(RemoteCandidate candidate, LocalCandidate local) {
        if (this.outboundAllowed) {
            IcePort port = local.port;
            if (port != null) {
                port.createBinding(candidate);
            }
        }
    }

    /**
     * A negative localPreference is ignored. A positive one drops all earlier remote candidates
     * and the selection before adding. Zero adds the candidate beside the others, replacing any
     * with the same username. The agent role is set only when the map was empty on entry: a first
     * candidate with preference 0 sets it, and a later one with preference 2 clears the map but
     * keeps the role, because noRemote was read before the clear.
     */
    public final void addRemoteCandidate(RemoteCandidate candidate) {
        boolean noRemote = this.remoteCandidates.isEmpty();
        if (candidate.localPreference >= 0) {
            if (candidate.localPreference > 0) {
                this.remoteCandidates.clear();
                this.selectedLocal = null;
                this.selectedRemote = null;
            }
            this.remoteCandidates.put(candidate.username, candidate);
            if (this.outboundAllowed && !this.localCandidates.isEmpty()) {
                sendOutboundBindings(candidate);
            }
            if (noRemote) {
                this.agent.setRole(this.controlling);
            }
        }
    }

    /**
     * Acts only on the first call; it then binds every remote candidate already known to every
     * local one.
     */
    public final void allowOutbound() {
        if (!this.outboundAllowed) {
            this.outboundAllowed = true;
            for (RemoteCandidate candidate : this.remoteCandidates.values()) {
                sendOutboundBindings(candidate);
            }
        }
    }

    public final void setControlling(boolean controlling) {
        this.controlling = controlling;
    }

    public static void prepare() {
    }

    public final void disable() {
        this.enabled = false;
    }

    /**
     * Reads selectedRemote once, so a concurrent clear cannot null it between the check and the
     * send; data is dropped while nothing is selected.
     */
    public final void sendData(ByteBuffer data) {
        RemoteCandidate candidate = this.selectedRemote;
        if (candidate != null) {
            candidate.port.send(candidate, data);
        }
    }

    public final boolean hasSelectedRemote() {
        return this.selectedRemote != null;
    }

    public final RemoteCandidate getSelectedRemote() {
        return this.selectedRemote;
    }

    public final LocalCandidate getSelectedLocal() {
        return this.selectedLocal;
    }

    public final void setAudioSink(AudioSink sink) {
        this.audioSink = sink;
    }

    public final void setPaused(boolean paused) {
        this.agent.setPaused(paused);
    }

    public final void setPriority(int priority) {
        this.agent.setPriority(priority);
    }

    /**
     * Picks the highest weight among remote candidates that have a port. max starts at 0, so only
     * weights above 0 qualify and null comes back if none does; on equal weights the first in map
     * order wins.
     */
    public static RemoteCandidate selectBest(CallListener listener) {
        float max = 0.0f;
        RemoteCandidate candidate = null;
        for (RemoteCandidate c : listener.remoteCandidates.values()) {
            if (c.port != null) {
                if (c.weight > max) {
                    candidate = c;
                    max = c.weight;
                }
            }
        }
        return candidate;
    }
}
