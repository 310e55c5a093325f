/*
 * Chooses audio quality from the bandwidth flag alone: true gives Standard, false gives
 * HighQuality, and the string argument is not consulted.
 */
package unnamed;

public final class CodecSelector extends AbstractCodecSelector {

    public CodecSelector(XmppConnection connection) {
        super(connection);
    }

    @Override
    public final AudioQuality selectQuality(String string, boolean inBandwidth) {
        return inBandwidth ? AudioQuality.Standard : AudioQuality.HighQuality;
    }
}
