package unnamed;

/**
 * Module choosing the audio quality for a call to the given peer.
 */
public abstract class AbstractCodecSelector extends AbstractXmppModule {

    public AbstractCodecSelector(XmppConnection connection) {
        super(connection);
    }

    public abstract AudioQuality selectQuality(String remote, boolean inBandwidth);
}
