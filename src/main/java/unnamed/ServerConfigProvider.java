/*
 * Base for sources of STUN and relay server settings; subclasses fill the public fields and report
 * through requestRelay, and IceAgent reads those fields when it builds its stage ports.
 */
package unnamed;

public abstract class ServerConfigProvider
{
    public boolean offersHostPort;
    public Endpoint stunConfig;
    public EndpointConfig relayConfig;
    public AudioSettings audioSettings;
    public AudioCodec2 codec;

    public ServerConfigProvider()
    {
        super();
        AudioSettings settings = new AudioSettings();
        audioSettings = settings;
        codec = AudioCodec2.Unknown;
    }

    public LocalCandidate getLocalCandidate()
    {
        return null;
    }

    public RemoteCandidate getRemoteCandidate()
    {
        return null;
    }

    public abstract void requestRelay(RelayListener relayListener);
}
