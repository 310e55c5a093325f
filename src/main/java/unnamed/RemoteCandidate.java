/*
 * A peer's candidate, with the local port that handles it and whether it was nominated.
 */
package unnamed;

import java.net.InetSocketAddress;

public final class RemoteCandidate extends Candidate
{
    public IcePort port;
    public boolean nominated;

    public RemoteCandidate(InetSocketAddress address)
    {
        super(address);
    }
}
