/*
 * Describes one ICE candidate: a fixed socket address plus a mutable type, weight, preference,
 * foundation and credentials, printed as type, username, host and port.
 */
package unnamed;

import java.net.InetSocketAddress;

public class Candidate
{
    public float weight;
    public int localPreference;
    public String foundation;
    public String username;
    public String password;

    public boolean trusted;
    public CandidateType type;

    public final InetSocketAddress address;

    public Candidate(InetSocketAddress address)
    {
        TransportType2 transportType = TransportType2.UDP;
        type = CandidateType.Unknown;
        this.address = address;
    }

    @Override
    public String toString()
    {
        // With type Host and port 5000 this yields "local <username>@<host>:5000".
        String host = AddressUtil.formatAddress(address.getAddress());
        return type.toString() + " " + username + "@" + host + ":" + address.getPort();
    }
}
