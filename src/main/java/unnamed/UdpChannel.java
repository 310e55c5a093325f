/*
 * A host UDP port. open binds a transport, registers a DataListener so incoming datagrams reach
 * receive, and can announce the bound address as a local candidate. handleData sends through the
 * transport and closeSocket tears it down. StunChannel reuses this path but switches off
 * connectOnOpen so it can announce a mapped address later.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpChannel extends IcePort
{
    private static final Logger LOG = LoggerFactory.getLogger(UdpChannel.class);

    private boolean trafficClassEnabled;
    protected DatagramConnection transport;
    /**
     * Selects NioUdpSocket when true (the default) or BioUdpSocket when false; it is read only in
     * open, so it must be set before opening.
     */
    private boolean useDatagramSocket = true;
    private NetworkGroup socketConfig;
    /**
     * True for a plain host port; StunChannel clears it and sets it again only after its first
     * mapped response.
     */
    protected boolean connectOnOpen;


    public UdpChannel(final LocalAddress localAddress, final NetworkGroup cfg, final Lock lock)
    {
        super(localAddress, cfg.scheduler, lock);
        this.socketConfig = cfg;
        connectOnOpen = true;
        candidateType = CandidateType.Host;
    }

    protected String describe()
    {
        return "<UDP " + transport.getDescription() + '>';
    }


    @Override
    protected void open() throws SocketException
    {
        InetSocketAddress address = localAddress.getAddress();
        if (useDatagramSocket)
        {
            transport = new NioUdpSocket(address, socketConfig);
        }
        else
        {
            transport = new BioUdpSocket(address, socketConfig);
        }
        // Must come after the transport assignment because describe reads transport.
        label = describe();
        transport.register(new DataListener(this));
        // Replaced with the address the transport actually bound, which is the address announced
        // next.
        localAddress = new LocalAddress(transport.getLocalAddress());

        if (connectOnOpen)
        {
            addLocalCandidate(localAddress.getAddress(), TransportType2.UDP, true);
        }
    }
    

    @Override
    protected boolean closeSocket()
    {
        if (transport != null)
        {
            transport.close();
            // With the field nulled, later handleData calls drop data without using a closed
            // transport.
            transport = null;
        }
        return super.closeSocket();
    }

    @Override
    protected final void startKeepAlive()
    {
        // Applies only when setRunning(true) was called earlier.
        if (trafficClassEnabled)
        {
            try
            {
                transport.getSocket().setTrafficClass(0xC1);
            }
            catch (SocketException e)
            {
                LOG.warn("Unable to set Traffic Class to socket " + label, e);
            }
        }
    }

    @Override
    protected void handleData(final InetSocketAddress remoteAddress, final ByteBuffer buffer)
    {
        if (transport == null)
        {
            // port is shut down, nothing is sent
            return;
        }

        try
        {
            transport.sendTo(remoteAddress, buffer);
        }
        catch (IOException e)
        {
            // Send failures are logged, not thrown, so callers never see them.
            LOG.warn("Cannot send data on " + label + " to " + remoteAddress, e);
        }
    }
    
    @Override
    public final void setRunning(boolean enable)
    {
        // Only stores the flag; the socket setting itself is applied in startKeepAlive.
        trafficClassEnabled = enable;
    }
    
    public final void setUseDatagramSocket(boolean enable)
    {
        useDatagramSocket = enable;
    }
}
