/*
 * Keeps one TLS connection to a messaging server and carries several numbered logical streams over
 * it. connect() takes its target from a pending redirect or from the next SRV record in a rotating
 * list. When that list is missing or stale it refreshes it through lookupSrv() and then re-enters
 * connect() outside the lock. It dials with a watchdog task, wraps the socket in TLS, installs the
 * connection, tells every active stream, and schedules keep-alive pings. Each failure goes through
 * onConnectionError(), which either dials the next SRV candidate at once or, once the rotation
 * wraps, schedules a backed-off reconnect. Shared fields are guarded by the instance monitor,
 * while the connecting flag is atomic so that a dial can run outside it.
 */
package unnamed;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class ConnectionService
    implements ConnectionErrorListener, ConnectionProtocol
{

    /**
     * The suffix argument, when non-empty, is spliced into the SRV name between the service prefix
     * and the base domain. The instance starts in the ACTIVE state with automatic reconnection
     * allowed.
     */
    public ConnectionService(TaskScheduler taskscheduler, String s)
    {
        streams = new ArrayList<>();
        elementalStreams = new ArrayList<>(3);
        autoReconnect = true;
        connecting = new AtomicBoolean();
        scheduler = taskscheduler;
        if(StringUtils.isEmpty(s))
            srvDomain = "_xmpp._tcp.messaging.example.";
        else
            srvDomain = (new StringBuilder("_xmpp._tcp.")).append(s).append(".messaging.example.").toString();
        state = ActivityState.ACTIVE;
    }

    /**
     * Returns early when a dial is already under way, when a connection exists, or when no stream
     * is active; in the last case it stops the service. The redirect host is dialled on the port
     * of the last SRV record used, because the port always comes from currentSrv.
     */
    public void connect()
    {
        InetSocketAddress address = null;
        log.info("Attempting to start xmpp connection");
        final String hostName;
        int port;
        boolean lookup = false;
        try
        {
        synchronized(this)
        {
            // Also guards against re-entry from lookupSrv(), which calls connect() again once
            // fresh records are in place.
            if(connecting.get())
            {
                log.info("Already trying to connect, discard");
                return;
            }
            // Any explicit connect attempt clears an earlier stop(), so later errors schedule
            // reconnects again.
            stopped = false;
            if(connection != null)
            {
                log.info("Already have connection, discard");
                return;
            }
            // A pending backed-off reconnect is dropped because this call does its work now.
            if(reconnectTask != null)
            {
                reconnectTask.cancel();
                reconnectTask = null;
            }
            setConnected(false);
            // A redirect host takes priority once and is then cleared, so the next attempt falls
            // back to the SRV list unless the server redirects again.
            if(host != null)
            {
                // follow the redirect received from the server
                hostName = host;
                host = null;
                redirectsCount++;
                // Zeroing the index makes a failed redirect count as a finished round in
                // onConnectionError(), so it always backs off and calls onRedirect().
                srvIndex = 0;
                usingRedirect = true;
            } else
            {
                // A plain SRV attempt discards the redirect key and count, so they are reported
                // only on logins that follow a redirect.
                redirectKey = null;
                redirectsCount = 0;
                // When the SRV list is missing or expired, lookupSrv() fills it and calls
                // connect() again, so this call ends here; the lookup runs once the lock is let go
                // (below), so that connect and its timeout task don't run holding it.
                if(srvRecords == null || srvExpiry < System.currentTimeMillis())
                {
                    lookup = true;
                    return;
                }
                // An empty list is reported as an error on a null connection, which
                // onConnectionError() accepts only while no connection is installed.
                if(srvRecords.length == 0)
                {
                    log.info("We have no SRV candidates, fail");
                    srvIndex = 0;
                    onConnectionError(null);
                    return;
                }
                if(srvIndex >= srvRecords.length)
                    srvIndex = 0;
                currentSrv = srvRecords[srvIndex];
                hostName = currentSrv.getTarget().toString();
                // The index is advanced past the chosen record modulo the list length, so it
                // becomes 0 after the last candidate. With 3 records it goes 0→1, 1→2, 2→0, and
                // the third failure finds it at 0 and triggers the back-off.
                srvIndex = (srvIndex + 1) % srvRecords.length;
                usingRedirect = false;
            }
            loginSent = false;
            port = currentSrv.getPort();
            int i = 0;
            for(ManagedConnection stream : streams)
            {
                if(stream != null && stream.active)
                    i++;
            }
            if(i == 0)
            {
                stop();
                return;
            }
        }
        }
        finally
        {
            // The finally block runs after the monitor has been released, so the DNS lookup and
            // the nested connect() it makes do not hold the lock.
            if(lookup)
                lookupSrv();
        }
        Diagnostics.beforeConnect();
        // Only one thread may get past this point. Another call that reached here loses the
        // compare-and-set and leaves quietly.
        if(!connecting.compareAndSet(false, true))
            return;
        final AtomicBoolean timedOut = new AtomicBoolean();
        CancellableTask timeoutTask = null;
        BaseConnection newConnection;
        try
        {
            InetSocketAddress target;
            // a host may be given as "name|ip" to skip the DNS resolution
            int separator = hostName.indexOf('|');
            // the name TLS checks the server against, without the address
            String tlsName = hostName;
            if(separator > 0)
            {
                String name = hostName.substring(0, separator);
                tlsName = name;
                byte abyte0[] = AddressUtil.parseAddress(hostName.substring(separator + 1));
                if(abyte0 == null)
                    throw new UnknownHostException("Cannot parse IP for " + hostName);
                target = new InetSocketAddress(Inet4Address.getByAddress(name, abyte0), port);
            } else
            {
                target = new InetSocketAddress(DnsResolver.resolve(hostName), port);
            }
            address = target;
            log.info("Attempting to connect to {}", target);
            // Site-local addresses are refused and reported as a failed attempt, so the rotation
            // moves on to the next candidate.
            if(target.getAddress().isSiteLocalAddress())
            {
                onConnectionError(null);
                return;
            }
            final Socket socket = new Socket();
            SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
            synchronized(this)
            {
                // A connection installed by another path while this thread resolved the address
                // wins, and this dial is abandoned before any socket is opened.
                if(connection != null)
                {
                    log.warn("Somebody else already established connection");
                    return;
                }
                if(connectTimeoutTask != null)
                    connectTimeoutTask.cancel();
                final Thread thread = Thread.currentThread();
                // The watchdog fires 30 s after scheduling. It covers resolution, the 15 s socket
                // connect and the TLS setup, and it aborts by interrupting this thread and closing
                // the raw socket.
                timeoutTask = new CancellableTask() {

                    @Override
                    public final void run()
                    {
                        log.info("Connection timeout task runs.");
                        synchronized(ConnectionService.this)
                        {
                            // Only the newest watchdog may act; a stale one that fires after being
                            // replaced does nothing.
                            if(connectTimeoutTask != this)
                            {
                                log.info("Another connection timeout task had been scheduled already");
                                return;
                            }
                            // Setting this flag under the lock tells the dialling thread's finally
                            // block that the watchdog now owns the error report.
                            timedOut.set(true);
                        }
                        log.warn("Connection timeout detected, will interrupt connect thread");
                        try
                        {
                            thread.interrupt();
                        }
                        catch(Exception exception)
                        {
                            log.warn("Failed to interrupt connect thread", exception);
                        }
                        try
                        {
                            socket.close();
                        }
                        catch(Exception exception)
                        {
                            log.info("An error occurred while closing socket on timeout", exception);
                        }
                        Diagnostics.report("(STM1) Socket timed out on connect to " + hostName);
                        onConnectionError(null);
                    }
                };
                connectTimeoutTask = timeoutTask;
                scheduler.scheduleAfter(timeoutTask, 30000L, false);
            }
            socket.connect(target, 15000);
            log.info("Creating TLS");
            // A trailing dot of a fully qualified DNS name is stripped from the peer name, so
            // "host.example." is checked as "host.example". The last argument makes closing the
            // TLS socket also close the wrapped socket.
            SSLSocket sslsocket = (SSLSocket)factory.createSocket(socket, tlsName.endsWith(".") ? tlsName.substring(0, tlsName.length() - 1) : tlsName, port, true);
            TlsHelper.configure(sslsocket, TlsProfile.ELDERIX_CLIENT);
            log.info("Starting TLS handshake");
            sslsocket.getInputStream();
            sslsocket.getOutputStream();
            log.info("TLS handshake done");
            newConnection = new TlsConnection(sslsocket, scheduler, this);
        }
        catch(Exception | Error exception)
        {
            // Any Exception or Error during the dial clears the flag before reporting, so a later
            // connect() is not blocked as if a dial were still running.
            connecting.set(false);
            log.info("Cannot connect to server " + address, exception);
            onConnectionError(null);
            return;
        }
        finally
        {
            // once the timeout task fired, it owns the cleanup
            synchronized(this)
            {
                // Returning from finally skips everything after it, including installing the
                // connection, because the watchdog has already reported the failure.
                if(timedOut.get())
                    return;
                if(timeoutTask != null)
                    timeoutTask.cancel();
                // The field is cleared only if it still points at this call's watchdog, so a newer
                // one scheduled by another dial stays in place.
                if(timeoutTask == connectTimeoutTask)
                    connectTimeoutTask = null;
            }
        }
        // The flag can only have been cleared from outside, by stop(), cleanup() or
        // onConnectionError(), and then the new connection is discarded below.
        if(connecting.compareAndSet(true, false) && connection == null)
        {
            synchronized(this)
            {
                connection = newConnection;
                configureKeepAlive();
                // The stream list is iterated over a copy so that a callback may add or remove
                // streams without breaking the loop.
                for(ManagedConnection stream : new ArrayList<>(streams))
                {
                    if(stream != null && stream.active)
                        stream.onConnected();
                }

                for(ServerConnection elemental : elementalStreams)
                {
                    if(elemental != null)
                        elemental.onConnected();
                }

            }
            // The handler gets a 15 s timeout; starting the connection presumably involves
            // getLoginPacket(), which this class supplies through ConnectionProtocol.
            PacketHandler handler = new PacketHandler(newConnection, this);
            handler.timeout = 15000L;
            try
            {
                newConnection.start(false, handler);
            }
            catch(IOException ioexception)
            {
                log.info("Cannot start communications", ioexception);
                onConnectionError(newConnection);
                return;
            }
            synchronized(this)
            {
                // The keep-alive task reads the current connection field on each run and pings
                // only when the handler reports itself idle. It is cancelled in cleanup().
                keepAliveTask = new CancellableTask() {

                    @Override
                    public final void run()
                    {
                        if(((PacketHandler)connection.getHandler()).isIdle())
                            sendPing();
                    }
                };
                // setConnected(true) comes last, after the connection field is set, because it
                // reads that field to cache the local address and reports an error if it is null.
                scheduler.scheduleAfter(keepAliveTask, 120000L, true);
                setConnected(true);
                log.info("Connection to {} had been established", address);
            }
            return;
        }
        // Reached when the connecting flag was cleared by another thread during the dial; the
        // fresh connection is closed, and the error call is ignored unless it is still the
        // installed one.
        log.warn("Connection had been cancelled from outside, will report error on tried one");
        onConnectionError(newConnection);
        try
        {
            newConnection.close();
        }
        catch(Exception exception) { }
    }

    /**
     * Queries the SRV name and replaces the candidate list, then re-enters connect(), which now
     * finds a fresh list. A missing or empty answer, a name parse error or a runtime failure
     * installs the single fallback record instead.
     */
    protected void lookupSrv()
    {
        DnsResolver.warmUp();
        try
        {
            Lookup lookup = new Lookup(srvDomain, Type.SRV);
            Record records[] = lookup.run();
            // The clock is read before the lock is taken, and the expiry is counted from this
            // moment.
            long l = System.currentTimeMillis();
            // The fallback connects, so it is taken before the lock.
            if(records == null || records.length == 0)
            {
                useFallback();
                return;
            }
            synchronized(this)
            {
                int i = records.length;
                srvRecords = new SRVRecord[i];
                // Each record gets one random factor that stays fixed for the whole sort, so the
                // comparator is consistent within it.
                final HashMap weights = new HashMap(i);
                Random random = new Random();
                for(int j = 0; j < i; j++)
                {
                    SRVRecord srvrecord = (SRVRecord)records[j];
                    srvRecords[j] = srvrecord;
                    weights.put(srvrecord, Double.valueOf(random.nextDouble()));
                }

                // lower priority first, then weight scaled by a random factor
                Arrays.sort(srvRecords, new Comparator() {

                    @Override
                    public final int compare(Object obj, Object obj1)
                    {
                        SRVRecord srvrecord1 = (SRVRecord)obj;
                        SRVRecord srvrecord2 = (SRVRecord)obj1;
                        // Lower priority values come first. Ties are ordered by weight times
                        // random factor, highest first, with the difference truncated to int. For
                        // example, weights 10 and 30 with factors 0.5 and 0.2 give 5 and 6, so k =
                        // (int)(6 − 5) = 1 and the weight-30 record sorts first; differences below
                        // 1 count as equal.
                        int k = srvrecord1.getPriority() - srvrecord2.getPriority();
                        if(k == 0)
                            k = (int)((double)srvrecord2.getWeight() * ((Double)weights.get(srvrecord2)).doubleValue() - (double)srvrecord1.getWeight() * ((Double)weights.get(srvrecord1)).doubleValue());
                        return k;
                    }
                });
                long l1 = srvRecords[0].getTTL();
                for(int k = 1; k < i; k++)
                    l1 = Math.min(l1, srvRecords[k].getTTL());

                // The list expires after the shortest TTL among the records, which is in seconds.
                // TTLs of 300 and 600 give an expiry 300000 ms after the lookup started.
                srvExpiry = 1000L * l1 + l;
            }
            // srvIndex is not reset here, and connect() wraps it to 0 when it is past the end of
            // the new list.
            connect();
        }
        catch(TextParseException lookupexception)
        {
            log.error("Unexpected DNS parsing exception occurred", lookupexception);
            useFallback();
        }
        catch(RuntimeException runtimeexception)
        {
            log.error("Unexpected runtime exception occurred during SRV lookup", runtimeexception);
            useFallback();
        }
    }

    /**
     * Replaces the list with one record built from the SRV name and the fixed fallback host. It
     * keeps that record for 60 s, so a new lookup is tried after that, and then dials.
     */
    private final void useFallback()
    {
        log.warn("SRV lookup failed");
        srvRecords = (new SRVRecord[] {
            new SrvRecord(Name.fromConstantString(srvDomain), fallbackHost)
        });
        srvExpiry = System.currentTimeMillis() + 60000L;
        connect();
    }

    /**
     * Derives both timeouts from the keep-alive value in seconds: with keepAlive 90 they are
     * 150000 ms and 60000 ms. It needs an installed connection.
     */
    private void configureKeepAlive()
    {
        connection.setTimeouts((keepAlive + 60) * 1000L, (keepAlive - 30) * 1000L);
    }

    /**
     * Marks the service as stopped, so errors no longer schedule reconnects until connect() is
     * called again. It clears redirect and back-off state and drops the connection, but the
     * streams stay registered.
     */
    public final synchronized void stop()
    {
        connecting.set(false);
        stopped = true;
        host = null;
        redirectKey = null;
        if(reconnectTask != null)
        {
            reconnectTask.cancel();
            reconnectTask = null;
        }
        reconnectAttempts = 0;
        srvIndex = 0;
        closeConnection();
    }

    /**
     * Passing the current connection makes onConnectionError() accept the report rather than
     * dismiss it as stale.
     */
    final synchronized void reportError()
    {
        onConnectionError(connection);
    }

    public final synchronized void closeStreams()
    {
        for(ManagedConnection stream : streams)
            stream.close();

        streams.clear();
    }

    private synchronized void closeConnection()
    {
        if(connection != null)
        {
            setConnected(false);
            loginSent = false;
            cleanup();
        }
    }

    /**
     * The field is nulled before close() so that error callbacks raised while closing see a
     * different connection and return early.
     */
    private synchronized void cleanup()
    {
        BaseConnection basestream1 = connection;
        connection = null;
        if(basestream1 != null)
            basestream1.close();
        // Clearing the flag here is what makes a dial still in flight in connect() find its
        // compare-and-set failing and discard its result.
        connecting.set(false);
        if(resetTask != null)
        {
            resetTask.cancel();
            resetTask = null;
        }
        if(keepAliveTask != null)
        {
            keepAliveTask.cancel();
            keepAliveTask = null;
        }
    }

    /**
     * The returned stream's slot is its index in the list, and the slot travels as the high byte
     * of every packet word. For example, with streams [a, null, c] the new stream takes slot 1;
     * with no null slot it is appended.
     */
    public final synchronized ManagedConnection openStream(CallHistoryRecord account)
    {
        int i = 0;
        // reuse the first free slot
        if(!streams.isEmpty())
            for(; i < streams.size() && streams.get(i) != null; i++) ;
        ManagedConnection stream = new ManagedConnection(this, i, account);
        if(i < streams.size())
            streams.set(i, stream);
        else
            streams.add(stream);
        return stream;
    }

    /**
     * Elemental slots are negative numbers from -2 downward and are distinct from the non-negative
     * slots of ordinary streams. Index -1 is reserved, because a high byte of 0xFF marks server
     * commands in handleInvocation().
     */
    public final synchronized ServerConnection getElementalStream(int i)
    {
        if(i >= -1)
            throw new IllegalArgumentException((new StringBuilder("Stream index ")).append(i).append(" does not belong to elemental range").toString());
        // The slot is mapped to a list index: -2 becomes 0 and -3 becomes 1. The list is padded
        // with nulls up to that index, and each slot's stream is created once and then reused.
        int k = -2 - i;
        while(k >= elementalStreams.size())
            elementalStreams.add(null);
        ServerConnection stream = elementalStreams.get(k);
        if(stream == null)
        {
            stream = new ServerConnection(this, i, null);
            elementalStreams.set(k, stream);
        }
        return stream;
    }

    /**
     * The first activation of a stream either starts a dial when there is no connection, or, once
     * the login has gone out, sends a login naming only this stream. If connected but not yet
     * logged in, the full login sent later will include it.
     */
    final void activateStream(ManagedConnection stream)
    {
        boolean connect = false;
        synchronized(this)
        {
            if(!stream.active)
            {
                stream.active = true;
                if(connection == null)
                    connect = true;
                else
                if(loginSent)
                    send(buildLoginXml(stream), (short)-1);
            }
        }
        // connect() runs outside the lock, which its timeout task takes.
        if(connect)
            connect();
    }

    /**
     * Sends the server a delete for the stream's slot, packet type -1 with no payload, before
     * stopping. When this was the last active stream the whole service is stopped.
     */
    final synchronized void deactivateStream(ManagedConnection stream)
    {
        if(stream.active)
        {
            stream.active = false;
            int i = 0;
            for(ManagedConnection other : streams)
            {
                if(other != null && other.active)
                {
                    i = 1;
                    break;
                }
            }

            log.info("Attempting to delete stream {}", Integer.valueOf(stream.slot));
            sendPacket(null, stream.slot, (byte)-1);
            if(i == 0)
                stop();
        }
    }

    /**
     * The connection is read under the lock but used outside it, so a slow send does not block
     * other callers. When there is no connection the message is silently dropped.
     */
    public final void send(String s, short word)
    {
        byte abyte0[] = s != null ? StringUtils.toBytes(s) : null;
        BaseConnection basestream1;
        synchronized(this)
        {
            basestream1 = connection;
        }
        if(basestream1 != null)
            ((PacketHandler)basestream1.getHandler()).invoke(word, abyte0, false);
    }

    /**
     * Packs the slot and the packet type into one 16-bit word. Payloads of type 1 or 2 that are
     * longer than 2048 bytes are compressed, and the compressed form is kept only if it is
     * smaller.
     */
    final void sendPacket(byte abyte0[], int i, byte byte0)
    {
        switch(byte0)
        {
        case 1:
        case 2:
            // large payloads go compressed, marked by a type shifted by 10
            if(abyte0 != null && abyte0.length > 2048)
            {
                byte abyte1[] = MessageUtils.compress(abyte0);
                if(abyte1.length < abyte0.length)
                {
                    // Types 1 and 2 become 11 and 12, which handleInvocation() decompresses on the
                    // receiving side.
                    byte0 += 10;
                    abyte0 = abyte1;
                }
            }
            break;

        default:
            break;
        }
        // Slot 3 with type 1 gives 0x0301; slots above 255 lose their high bits, and type -1 fills
        // the low byte with 0xFF.
        short word = (short)(i << 8 & 0xff00 | byte0 & 0xff);
        BaseConnection basestream1;
        synchronized(this)
        {
            basestream1 = connection;
        }
        if(basestream1 != null)
            ((PacketHandler)basestream1.getHandler()).invoke(word, abyte0, false);
    }

    /**
     * The state is stored whether or not connected, and stateAttribute() reads it at the next
     * login. An update with word -2 is sent only while connected, and it is built under the lock
     * but sent after releasing it.
     */
    public void setState(ActivityState activitystate)
    {
        String s;
        synchronized(this)
        {
            if(state == activitystate)
                return;
            state = activitystate;
            if(!connected)
                return;
            s = (new StringBuilder("<update ")).append(stateAttribute()).append("/>").toString();
        }
        send(s, (short)-2);
    }

    public final ActivityState getState()
    {
        return state;
    }

    /**
     * The redirect count is always written, even when it is 0, while the key attribute appears
     * only after a redirect that supplied one.
     */
    protected void appendAttributes(StringBuilder stringbuilder)
    {
        stringbuilder.append(stateAttribute());
        String s = GeoLocator.getGeo();
        if(!StringUtils.isEmpty(s))
        {
            stringbuilder.append(" geo=\"");
            stringbuilder.append(XmlEscaper.escape(s));
            stringbuilder.append('"');
        }
        stringbuilder.append(" redirects-count=\"").append(redirectsCount).append('"');
        if(redirectKey != null)
            stringbuilder.append(" key=\"").append(XmlEscaper.escape(redirectKey)).append('"');
    }

    /**
     * A null argument includes every active stream; a given stream includes only that one.
     * Elemental streams are always all listed.
     */
    private synchronized String buildLoginXml(ManagedConnection stream)
    {
        StringBuilder stringbuilder = new StringBuilder(256);
        stringbuilder.append("<login");
        // This attribute holds a random string whose length is one more than the value from
        // AddressUtil.randomBelow(5).
        stringbuilder.append(" no-beast=\"").append(XmlEscaper.escape(StringUtils.randomString(AddressUtil.randomBelow(5) + 1))).append("\" ");
        appendAttributes(stringbuilder);
        stringbuilder.append('>');
        for(ManagedConnection other : streams)
        {
            if(other != null && other.active && (stream == null || other == stream))
                other.config.appendXml(stringbuilder, (new StringBuilder("index=\"")).append(other.slot).append('"').toString());
        }

        stringbuilder.append("<elemental>");
        for(ServerConnection elemental : elementalStreams)
        {
            if(elemental != null)
                stringbuilder.append("<stream index=\"").append(elemental.slot).append("\"/>");
        }

        stringbuilder.append("</elemental>");
        appendExtensions(stringbuilder);
        stringbuilder.append("</login>");
        String s = stringbuilder.toString();
        return s;
    }

    /**
     * Subclasses may override this to add more children just before the closing login tag.
     */
    protected void appendExtensions(StringBuilder stringbuilder)
    {
        if(isServerMediaEnabled())
            stringbuilder.append("<server-media><gv>true</gv><gt>true</gt><fb>false</fb></server-media>");
        stringbuilder.append("<accepts>gzip</accepts>");
    }

    /**
     * Subclasses can turn off the server-media element of the login by overriding this.
     */
    protected boolean isServerMediaEnabled()
    {
        return true;
    }

    /**
     * BACKGROUND and PUSH both map to "background", and any other state yields no state attribute.
     * A nonzero keep-alive is appended, so LIMITED with keep-alive 90 gives state="limited"
     * keep-alive="90".
     */
    private String stateAttribute()
    {
        String s;
        switch(state)
        {
        case ACTIVE:
            s = "state=\"active\"";
            break;

        case LIMITED:
            s = "state=\"limited\"";
            break;

        case BACKGROUND:
        case PUSH:
            s = "state=\"background\"";
            break;

        default:
            s = "";
            break;
        }
        if(keepAlive != 0)
            s = (new StringBuilder()).append(s).append(" keep-alive=\"").append(keepAlive).append('"').toString();
        return s;
    }

    /**
     * Hook run when a redirected connection fails at the end of a round; it does nothing here.
     */
    protected void onRedirect()
    {
    }

    /**
     * Reports for a connection other than the current one are ignored as stale, except that null
     * is accepted while no connection is installed. Any accepted report tears down the connection
     * and clears the connecting flag.
     */
    @Override
    public final void onConnectionError(BaseConnection basestream1)
    {
        boolean next = false;
        synchronized(this)
        {
            if(basestream1 != connection)
            {
                log.info("Received connection error on {}, but we have {} now", basestream1, connection);
                return;
            }
            log.info("Handling connection error on {}", basestream1);
            connecting.set(false);
            setConnected(false);
            cleanup();
            // After stop() the teardown still happens, but no reconnect is planned.
            if(stopped)
                return;
            if(srvIndex == 0)
            {
                // all SRV candidates were tried, back off before the next round
                reconnectAttempts++;
                // The delay in seconds is n·√n times a random factor in [0.5, 1), capped at 120.
                // For n = 4 that is 8 × factor, 4 to 8 s, truncated to whole seconds below. From
                // the 39th attempt on it is always 120.
                double d = Math.min(120D, (double)reconnectAttempts * Math.sqrt(reconnectAttempts) * (0.5D * Math.random() + 0.5D));
                log.info("{}-th reconnect attempt, will try it in {} s", new Object[] {
                    Integer.valueOf(reconnectAttempts), Double.valueOf(d)
                });
                if(usingRedirect)
                    onRedirect();
                double delay = (long)d;
                synchronized(this)
                {
                    if(reconnectTask != null)
                    {
                        reconnectTask.cancel();
                        reconnectTask = null;
                    }
                    reconnectTask = new CancellableTask() {

                        @Override
                        public final void run()
                        {
                            reconnect();
                        }
                    };
                    // The task is stored even when automatic reconnection is off, so
                    // setConnectivity(true) or expediteReconnect() can run it later.
                    if(autoReconnect)
                        scheduler.scheduleAfter(reconnectTask, (long)(delay * 1000D), false);
                }
                // Streams are told of the coming reconnect only at the end of a round, not on
                // every failed candidate.
                for(ManagedConnection stream : new ArrayList<>(streams))
                {
                    if(stream != null && stream.active)
                        stream.onReconnecting();
                }

                for(ServerConnection elemental : elementalStreams)
                {
                    if(elemental != null)
                        elemental.onReconnecting();
                }

            } else
            {
                next = true;
            }
        }
        // the next SRV candidate is dialled once the lock is let go, as connect() takes it
        if(next)
            reconnect();
    }

    /**
     * Subclasses can override this to change what a scheduled or immediate reconnect does.
     */
    protected void reconnect()
    {
        connect();
    }

    /**
     * Turning connectivity on runs a pending or new reconnect right away, outside the lock.
     * Turning it off kills the current connection, and the reconnect task that results stays
     * unscheduled because automatic reconnection is now off.
     */
    public void setConnectivity(boolean flag)
    {
        CancellableTask cancellabletask = null;
        synchronized(this)
        {
            // When nothing changes and a connection exists, a report of regained connectivity only
            // probes the link with a ping.
            if(autoReconnect == flag && connection != null)
            {
                if(flag)
                    sendPing();
                return;
            }
            autoReconnect = flag;
            if(flag)
            {
                // The pending task is cancelled in the scheduler and run directly instead, so the
                // reconnect happens now rather than after its back-off.
                cancellabletask = reconnectTask;
                if(cancellabletask != null)
                {
                    reconnectTask = null;
                    cancellabletask.cancel();
                } else
                if(connection == null)
                {
                    cancellabletask = new CancellableTask() {

                        @Override
                        public final void run()
                        {
                            reconnect();
                        }
                    };
                } else
                {
                    log.info("No reconnect task, but has active connection. Probably should just do nothing");
                }
            } else
            {
                BaseConnection basestream1 = connection;
                if(basestream1 != null)
                {
                    log.info("No connectivity reported, kill the connection {}", basestream1);
                    onConnectionError(basestream1);
                }
            }
        }
        if(cancellabletask != null)
            cancellabletask.run();
    }

    /**
     * Sends word 0 with the handler's wait flag set; a null answer is treated as a dead link and
     * reported on that connection.
     */
    protected void sendPing()
    {
        BaseConnection basestream1;
        synchronized(this)
        {
            basestream1 = connection;
        }
        if(basestream1 != null)
        {
            byte abyte0[] = ((PacketHandler)basestream1.getHandler()).invoke((short)0, null, true);
            if(abyte0 == null)
                onConnectionError(basestream1);
        }
    }

    /**
     * Runs the pending back-off reconnect immediately. The task is removed from the field first,
     * so concurrent callers cannot run it twice.
     */
    public final void expediteReconnect()
    {
        CancellableTask cancellabletask;
        synchronized(this)
        {
            cancellabletask = reconnectTask;
            if(cancellabletask == null)
                return;
            reconnectTask = null;
        }
        log.info("Expediting reconnect task");
        try
        {
            cancellabletask.run();
        }
        finally
        {
            // Cancelling after running keeps the copy still queued in the scheduler from firing
            // again.
            cancellabletask.cancel();
        }
    }

    /**
     * Frames from a connection that is no longer current are rejected. Otherwise the high byte of
     * the word selects the target: 0xFF for server commands, other negative values for elemental
     * streams, non-negative values for ordinary streams. The payload is then written to that
     * stream.
     */
    @Override
    public final byte[] handleInvocation(BaseConnection basestream, short word, byte abyte0[])
        throws IOException
    {
        boolean current;
        synchronized(this)
        {
            current = basestream == connection;
        }
        if(!current)
        {
            log.info("Received invokation on incorrect stream");
            return PacketHandler.REJECTED;
        }
        // high byte selects the stream, low byte the payload type
        byte byte0 = (byte)(word >> 8 & 0xff);
        if(byte0 == -1)
        {
            handleServerCommand(word, abyte0);
            return null;
        }
        byte byte1 = (byte)(word & 0xff);
        ServerConnection stream;
        if(byte0 < 0)
        {
            // The elemental mapping matches getElementalStream(): a high byte of -2 (word 0xFE0B)
            // selects list index 0, and type 11 there means a compressed payload.
            int i = -2 - byte0;
            if(i >= elementalStreams.size())
                stream = null;
            else
                stream = elementalStreams.get(i);
        } else
        {
            if(byte0 >= streams.size())
            {
                log.warn("Invokation for unknown stream {}", Byte.valueOf(byte0));
                return null;
            }
            stream = streams.get(byte0);
        }
        if(stream == null)
        {
            log.warn("Invokation for removed stream {}", Byte.valueOf(byte0));
            return null;
        }
        // Types 11 and 12 are the compressed forms of types 1 and 2 produced by sendPacket().
        switch(byte1)
        {
        case 11:
        case 12:
            abyte0 = MessageUtils.decompress(abyte0);
            break;

        default:
            break;
        }
        stream.writeStream(abyte0);
        return null;
    }

    /**
     * Every command word here has 0xFF as its high byte, which is why handleInvocation() routes it
     * here; -100 is 0xFF9C. Unknown commands are ignored.
     */
    protected void handleServerCommand(short word, byte abyte0[])
        throws IOException
    {
        switch(word)
        {
        case -104:
        case -100:
        {
            // payload is "host/key"
            String s = StringUtils.fromBytes(abyte0);
            log.info("Processing redirect to: {}", s);
            int i = s.indexOf('/');
            synchronized(this)
            {
                // The payload is split at the first slash: "edge.example./abc" gives host
                // "edge.example." and key "abc". The connection is torn down so that connect()
                // picks up the redirect host.
                host = s.substring(0, i);
                redirectKey = s.substring(i + 1);
                cleanup();
            }
            log.info("Restarting connection to follow redirect");
            connect();
            break;
        }

        // A server-side shutdown removes all streams and stops the service, so no reconnect
        // follows.
        case -103:
            closeStreams();
            stop();
            break;

        case -102:
        {
            StatusListener statuslistener = listener;
            if(statuslistener != null)
                statuslistener.onStatus(StringUtils.fromBytes(abyte0));
            break;
        }

        case -101:
        {
            String s1 = StringUtils.fromBytes(abyte0);
            if(!StringUtils.isEmpty(s1))
                GeoLocator.getInstance().setGeo(s1);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Marks the login as sent, so streams activated later send their own login. It returns the
     * login XML compressed.
     */
    @Override
    public final synchronized byte[] getLoginPacket()
    {
        String s = buildLoginXml(null);
        loginSent = true;
        // If the connection lasts 25 s after the login, the back-off counter is reset. If it fails
        // sooner, cleanup() cancels this task and the next delay keeps growing.
        resetTask = new CancellableTask() {

            @Override
            public final void run()
            {
                synchronized(ConnectionService.this)
                {
                    resetTask = null;
                    reconnectAttempts = 0;
                }
            }
        };
        scheduler.scheduleAfter(resetTask, 25000L, false);
        return MessageUtils.compress(StringUtils.toBytes(s));
    }

    /**
     * Returns the cached address while connected, filling the cache from the connection on first
     * use. It returns null while disconnected.
     */
    public final InetSocketAddress getLocalAddress()
    {
        if(!connected)
            return null;
        InetSocketAddress inetsocketaddress = localAddress;
        if(inetsocketaddress == null)
        {
            inetsocketaddress = connection.getLocalAddress();
            localAddress = inetsocketaddress;
            log.info("Cached local address {}", inetsocketaddress);
        }
        return inetsocketaddress;
    }

    /**
     * Connecting caches the connection's local address, and disconnecting clears it. Claiming a
     * connection while the field is null is reported as an error.
     */
    protected void setConnected(boolean flag)
    {
        connected = flag;
        if(flag)
        {
            BaseConnection basestream1 = connection;
            if(basestream1 == null)
            {
                log.warn("It says we connected, but we are not");
                onConnectionError(null);
            } else
            {
                localAddress = basestream1.getLocalAddress();
            }
        } else
        {
            localAddress = null;
        }
    }

    /**
     * A changed value takes effect at once while connected, re-timing the link and sending an
     * update with word -2. Otherwise it is used at the next connection and login.
     */
    public final void setKeepAlive(int i)
    {
        if(keepAlive != i)
        {
            keepAlive = i;
            if(connected)
            {
                configureKeepAlive();
                send((new StringBuilder("<update ")).append(stateAttribute()).append("/>").toString(), (short)-2);
            }
        }
    }

    static final Logger log = LoggerFactory.getLogger(ConnectionService.class);
    private static final Name fallbackHost = Name.fromConstantString("xmpp4.messaging.example.");
    protected final TaskScheduler scheduler;
    public StatusListener listener;
    protected final List<ManagedConnection> streams;
    /**
     * The one live connection; every callback compares its source against this field to tell
     * current traffic from stale traffic.
     */
    BaseConnection connection;
    private List<ServerConnection> elementalStreams;
    private boolean stopped;
    private boolean loginSent;
    protected boolean autoReconnect;
    /**
     * True only while a dial is between its compare-and-set and installing its result. Clearing it
     * from elsewhere cancels that dial.
     */
    private final AtomicBoolean connecting;
    public boolean connected;
    private InetSocketAddress localAddress;
    private CancellableTask keepAliveTask;
    public ActivityState state;
    /**
     * Counts finished SRV rounds that failed, for the back-off; it is reset by stop() and by the
     * task scheduled in getLoginPacket().
     */
    int reconnectAttempts;
    private CancellableTask reconnectTask;
    /**
     * A redirect target set by a server command and used once by connect().
     */
    private String host;
    private String redirectKey;
    private int redirectsCount;
    private int keepAlive;
    private final String srvDomain;
    private SRVRecord srvRecords[];
    /**
     * Wall-clock time in milliseconds after which connect() refreshes the SRV list.
     */
    private long srvExpiry;
    private SRVRecord currentSrv;
    /**
     * The next position in the SRV rotation; 0 after a failure means a full round is done.
     */
    private int srvIndex;
    private boolean usingRedirect;
    CancellableTask connectTimeoutTask;
    CancellableTask resetTask;
}
