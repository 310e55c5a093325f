/*
 * Adapter that UdpChannel.open registers with its transport; each received datagram is passed
 * unchanged to that channel's receive method.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public final class DataListener
{
    private UdpChannel channel;

    public DataListener(UdpChannel channel)
    {
        this.channel = channel;
    }

    public final void onReceive(InetSocketAddress remoteAddress, ByteBuffer buffer)
    {
        channel.receive(remoteAddress, buffer);
    }
}
