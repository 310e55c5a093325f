/*
 * A candidate gathered locally, linked to the port that produced it.
 */
package unnamed;

import java.net.InetSocketAddress;

public final class LocalCandidate extends Candidate
{
    public IcePort port;

    public LocalCandidate(InetSocketAddress address)
    {
        super(address);
    }
}
