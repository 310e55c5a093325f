/*
 * Drives one call's media set-up: codec negotiation, creation of the ICE listener, start of the
 * audio stream, DTMF delivery and teardown. negotiatorLock guards the negotiator, and mediaLock
 * guards the listener, the audio stream, buffered remote candidates and the digit queue. The
 * methods shown take the two locks one after the other, never nested. startIce and startMedia may
 * arrive in either order: candidates and a media start that come before the listener exists are
 * held, and startIce replays them. releaseIce drops the negotiator, the stream and the listener.
 */
package unnamed;

import java.io.IOException;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Call extends CallBase<CallSessionHandler> {
    static final Logger LOG = LoggerFactory.getLogger(Call.class);
    public boolean active;
    public Inet4Address publicAddress;
    protected String remoteHost;
    protected String remoteName;
    protected String peer;
    /**
     * Relay settings whose codec startIce fills in before handing them to the new CallListener;
     * startIce then clears this reference.
     */
    protected ServerConfigProvider relayConfig;
    protected XmlElement codecElement;
    protected boolean hold;
    /**
     * Remote candidates that arrived before the listener existed. The list is created on first
     * need and set back to null once startIce has replayed it.
     */
    private Collection<RemoteCandidate> pendingCandidates;
    protected CallListener listener;
    protected boolean outgoing;
    protected CallState2 state;
    /**
     * Set when startMedia runs before startIce has built the listener; startIce then calls
     * startMedia itself and clears the flag.
     */
    private boolean mediaPending;
    public CallComponent audioStream;
    public AudioSettings audioSettings;
    public Inet4Address localAddress;
    public boolean localAddressKnown;
    /**
     * Set for an inbound call whose media route the server sends in media-start.
     */
    public boolean serverMedia;
    public boolean directRoute;
    public int routeGeneration;
    public String callerLocation;
    long mediaStartTime;
    public boolean mediaStarted;
    /**
     * Guards listener, audioStream, pendingCandidates, mediaPending and the DTMF queue; it is
     * reentrant, which startIce relies on when it calls startMedia while holding it.
     */
    final Lock mediaLock = new ReentrantLock();
    /**
     * Guards only the negotiator field.
     */
    private Lock negotiatorLock = new ReentrantLock();
    protected boolean paused;
    protected int priority;
    private CodecNegotiator negotiator;
    private CallEndReason endReason;
    /**
     * Digits waiting for the stream, in send order; the task that startMedia schedules flushes
     * them.
     */
    final List<Integer> pendingDtmf = new ArrayList<Integer>();
    /** Set once the started stream has taken the queued digits; until then digits queue too. */
    boolean dtmfReady;
    /**
     * Wrapper passed to CallListener so that ICE code can reach this call.
     */
    private final CallRef callRef = new CallRef(this);

    /**
     * Hands the call's audio settings to its stream and does nothing when either is null; the
     * stream is read under mediaLock, but setCallback runs after the lock is released.
     */
    public static void applyAudioSettings(Call call) {
        AudioSettings settings = call.audioSettings;
        if (settings != null) {
            CallComponent stream;
            call.mediaLock.lock();
            try {
                stream = call.audioStream;
            } finally {
                call.mediaLock.unlock();
            }
            if (stream != null) {
                stream.setCallback(settings);
            }
        }
    }

    public Call(CallSessionHandler handler, SessionFormat format, String callId) {
        super(handler, format, callId);
    }

    public final String getRemoteUser() {
        return this.peer;
    }

    /**
     * Creates the negotiator from local settings on first use, so a later negotiateCodecs treats
     * the remote list as the answer to this offer.
     */
    public final void writeCodecs(StringBuilder codecs) {
        this.negotiatorLock.lock();
        try {
            if (this.negotiator == null) {
                this.negotiator = new CodecNegotiator(this.settings, isRelayAllowed());
            }
            this.negotiator.appendCodecs(codecs, this.owner.isRelayEnabled());
        } finally {
            this.negotiatorLock.unlock();
        }
    }

    /**
     * If we already offered, the result comes from matching the remote list; otherwise the remote
     * list seeds a new negotiator and the result is true with no matching here.
     */
    final boolean negotiateCodecs(XmlElement xml) {
        this.negotiatorLock.lock();
        try {
            if (this.negotiator != null) {
                return this.negotiator.negotiate(xml);
            }
            this.negotiator = new CodecNegotiator(this.settings, xml, isRelayAllowed());
            return true;
        } finally {
            this.negotiatorLock.unlock();
        }
    }

    /**
     * The listener is read under mediaLock, but addRemoteCandidate is called after the lock is
     * released; with no listener the candidate is buffered instead.
     */
    @Override
    public void processEvent(RemoteCandidate candidate) {
        CallListener localListener;
        this.mediaLock.lock();
        try {
            localListener = this.listener;
            if (localListener == null) {
                if (this.pendingCandidates == null) {
                    this.pendingCandidates = new ArrayList<RemoteCandidate>();
                }
                this.pendingCandidates.add(candidate);
                return;
            }
        } finally {
            this.mediaLock.unlock();
        }
        localListener.addRemoteCandidate(candidate);
    }

    /**
     * True unless the relay module's transcode mode for this peer is AudioQuality.No.
     */
    private boolean isRelayAllowed() {
        return this.owner.getModule(RelayService.class).getTranscodeMode(this.peer, this.owner.isRelayEnabled()) != AudioQuality.No;
    }

    /**
     * The negotiator is fetched or created under its own lock before mediaLock is taken; a second
     * call while a listener exists only logs a warning and keeps that listener.
     */
    public void startIce(Inet4Address address) {
        CodecNegotiator res;
        this.negotiatorLock.lock();
        try {
            if (this.negotiator != null) {
                res = this.negotiator;
            } else {
                this.negotiator = new CodecNegotiator(this.settings, isRelayAllowed());
                res = this.negotiator;
            }
        } finally {
            this.negotiatorLock.unlock();
        }
        this.mediaLock.lock();
        try {
            if (this.listener != null) {
                LOG.warn("ICE had been already created");
                return;
            }
            // Relay codec, in order of choice: the negotiated codec, else the first local codec
            // whose implementation is not Unknown, else the system default, but only when there
            // are no local codecs. If every local codec is Unknown, the codec is left unchanged.
            Codec negotiatedCodec = res.getNegotiatedCodec();
            if (negotiatedCodec != null) {
                AudioCodec2 codecImpl = negotiatedCodec.getImplementation();
                LOG.info("Setting codec type to relay based on negotiated: {}", codecImpl);
                this.relayConfig.codec = codecImpl;
            } else {
                this.owner.isRelayEnabled();
                List<Codec> localCodecs = res.getLocalCodecs();
                if (!localCodecs.isEmpty()) {
                    for (Codec localCodec : localCodecs) {
                        AudioCodec2 codecImpl = localCodec.getImplementation();
                        if (codecImpl != AudioCodec2.Unknown) {
                            LOG.info("Setting codec type to relay based on our guess from locally available codecs: {}", codecImpl);
                            this.relayConfig.codec = codecImpl;
                            break;
                        }
                    }
                } else {
                    AudioCodec2 codec = AudioCodec2.getCurrent();
                    LOG.info("We don't kow what codec to use?? Set codec type to relay based on system default: {}", codec);
                    this.relayConfig.codec = codec;
                }
            }
            // Label for the listener and its network group: the peer's number for a phone address,
            // otherwise its bare JID, then the session id, creation time and class name.
            String localName = new StringBuilder()
                    .append(MessageUtils.isPhoneAddress(this.peer) ? MessageUtils.extractNumber(this.peer) : MessageUtils.toBareJid(this.peer))
                    .append(':').append(this.sessionId)
                    .append(" started at ").append(new Date(this.createdAt).toString())
                    .append(", call class=").append(getClass().toString()).toString();
            this.listener = new CallListener(localName, this.callRef, this.relayConfig, address);
            // An outgoing call takes the controlling role; paused and priority go to the agent,
            // and the owner receives the listener, all before start.
            this.listener.setControlling(this.outgoing);
            CallListener.prepare();
            this.listener.setPaused(this.paused);
            this.listener.setPriority(this.priority);
            this.owner.onEvent(this.listener);
            this.listener.start();
            this.relayConfig = null;
            // Replays the candidates buffered by processEvent, in arrival order, now that the
            // listener exists.
            if (this.pendingCandidates != null) {
                for (RemoteCandidate candidate : this.pendingCandidates) {
                    this.listener.addRemoteCandidate(candidate);
                }
            }
            this.pendingCandidates = null;
            // startMedia takes mediaLock again on this thread, which the reentrant lock permits;
            // it now finds a listener, so it does not set mediaPending again.
            if (this.mediaPending) {
                startMedia();
                this.mediaPending = false;
            }
        } catch (IOException e) {
            // An IOException ends the call with SessionError.
            LOG.warn("Cannot start ICE", e);
            this.owner.destroyCall(this, CallEndReason.SessionError);
        } finally {
            this.mediaLock.unlock();
        }
    }

    /**
     * Requires startIce to have created the listener; the listener then starts binding local and
     * remote candidates.
     */
    protected final void enableOutbound() {
        this.listener.allowOutbound();
    }

    /**
     * Without a listener the request is only remembered in mediaPending. If the owner returns no
     * stream, only a warning is logged.
     */
    public void startMedia() {
        LOG.info("Starting media for call {}", this.sessionId);
        this.mediaLock.lock();
        try {
            if (this.listener == null) {
                LOG.info("Race condition - ice not started yet, will wait for ICE creatiion first");
                this.mediaPending = true;
                return;
            }
            this.mediaStartTime = System.currentTimeMillis();
            this.mediaStarted = true;
            this.audioStream = this.owner.createCandidateProvider(this);
            if (this.audioStream != null) {
                // The task reads the stream under mediaLock and applies audio settings outside it.
                // It then starts the stream only if that stream is still current and the listener
                // still exists, since releaseIce may have run in between.
                this.listener.networkGroup.scheduler.schedule(new CancellableTask() {
                    @Override
                    public final void run() {
                        final CallComponent stream;
                        mediaLock.lock();
                        try {
                            stream = audioStream;
                        } finally {
                            mediaLock.unlock();
                        }
                        if (stream != null) {
                            try {
                                if (audioSettings != null) {
                                    stream.setCallback(audioSettings);
                                }
                            } catch (Exception ex) {
                                LOG.error("Failed to adjust quality", ex);
                            }
                            final CallListener current;
                            mediaLock.lock();
                            try {
                                if (audioStream != stream || listener == null) {
                                    return;
                                }
                                stream.start();
                                current = listener;
                            } finally {
                                mediaLock.unlock();
                            }
                            // Flush the DTMF digits queued before the stream was ready
                            current.networkGroup.scheduler.scheduleAfter(new CancellableTask() {
                                @Override
                                public final void run() {
                                    mediaLock.lock();
                                    try {
                                        try {
                                            // Runs 500 ms after the stream starts. Each queued
                                            // digit goes to setGain in order; if one throws, the
                                            // rest are dropped, because the queue is cleared
                                            // either way.
                                            for (Integer digit : pendingDtmf) {
                                                stream.setGain(digit.intValue());
                                            }
                                        } catch (Exception ex) {
                                            LOG.warn("Failed to dequeue DTMF", ex);
                                        }
                                        pendingDtmf.clear();
                                        dtmfReady = true;
                                    } finally {
                                        mediaLock.unlock();
                                    }
                                }
                            }, 500L, false);
                        }
                    }
                });
                return;
            }
            LOG.warn("Do not have media");
        } finally {
            this.mediaLock.unlock();
        }
    }

    /**
     * Order: drop the negotiator so the next codec exchange starts afresh, then, under mediaLock,
     * stop the stream and then the listener. Errors from stopping the listener are logged, and the
     * listener is cleared either way, so processEvent buffers candidates again.
     */
    protected final void releaseIce() {
        this.negotiatorLock.lock();
        try {
            this.negotiator = null;
        } finally {
            this.negotiatorLock.unlock();
        }
        this.mediaLock.lock();
        try {
            stopMedia();
            if (this.listener != null) {
                try {
                    this.listener.stop();
                } catch (Exception ex) {
                    LOG.warn("An error occurred while stopping ICE", ex);
                }
                this.listener = null;
            }
        } finally {
            this.mediaLock.unlock();
        }
    }

    /**
     * Takes no lock itself; releaseIce calls it holding mediaLock. Clearing dtmfReady makes later
     * digits queue until a new stream has flushed them.
     */
    protected void stopMedia() {
        if (this.audioStream != null) {
            try {
                this.audioStream.stop();
            } catch (Exception ex) {
                LOG.warn("An error occurred while stopping the media", ex);
            }
            this.audioStream = null;
            this.dtmfReady = false;
        }
    }

    public final CodecNegotiator getNegotiator() {
        this.negotiatorLock.lock();
        try {
            return this.negotiator;
        } finally {
            this.negotiatorLock.unlock();
        }
    }

    public final CallListener getListener() {
        return this.listener;
    }

    public final CallState2 getState() {
        return this.state;
    }

    /**
     * Direction, session id, then state: an outgoing call with session id s1 gives "Outbound call
     * s1 " followed by its state.
     */
    @Override
    public String toString() {
        Object[] objArr = new Object[3];
        objArr[0] = this.outgoing ? "Outbound" : "Inbound";
        objArr[1] = this.sessionId;
        objArr[2] = this.state;
        return String.format("%s call %s %s", objArr);
    }

    public final boolean isInbound() {
        return !this.outgoing;
    }

    public final boolean isOutbound() {
        return this.outgoing;
    }

    public final String getRemoteHost() {
        return this.remoteHost;
    }

    public final String getRemoteName() {
        return this.remoteName;
    }

    /**
     * The check runs under mediaLock, and a digit that may go straight through is sent after the
     * lock is released. Example: with the stream started but the 500 ms flush not yet run,
     * dtmfReady is false, so the digit joins the queue behind the earlier ones.
     */
    public final void sendDtmf(int which) {
        CallComponent stream;
        this.mediaLock.lock();
        try {
            // Digits go to the queue until the started stream has taken the queued ones, so a
            // new digit cannot go ahead of them.
            if (this.audioStream == null || !this.dtmfReady || !this.pendingDtmf.isEmpty()) {
                this.pendingDtmf.add(which);
                return;
            }
            stream = this.audioStream;
        } finally {
            this.mediaLock.unlock();
        }
        stream.setGain(which);
    }

    // Maps dial characters to DTMF codes: 0-9 as is, '*' = 10, '#' = 11, ',' = 20
    public final void sendDigits(String digits) {
        // Characters outside the mapping are skipped, so "1#x" sends 1 and then 11. A digit c
        // becomes c - '0' (48), so '7' gives 7.
        int length = digits.length();
        for (int i = 0; i < length; i++) {
            char c = digits.charAt(i);
            int digit = -1;
            switch (c) {
                case '#':
                    digit = 11;
                    break;
                case '*':
                    digit = 10;
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    digit = c - 48;
                    break;
                case ',':
                    digit = 20;
                    break;
            }
            if (digit != -1) {
                sendDtmf(digit);
            }
        }
    }

    public final CallEndReason getEndReason() {
        return this.endReason;
    }

    protected final void setEndReason(CallEndReason reason) {
        this.endReason = reason;
    }

    /**
     * Same value as isOutbound.
     */
    public final boolean isOutboundSession() {
        return this.outgoing;
    }

    @Override
    public String getType() {
        return "call";
    }
}
