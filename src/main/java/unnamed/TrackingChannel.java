package unnamed;

public enum TrackingChannel {

    TrackingChannelGVoice,
    TrackingChannelGTalk,
    TrackingChannelFacebook,
    TrackingChannelTktnSip;

    /**
     * The checks run in a fixed order: Facebook, then Google Voice, then the SIP channel. Any
     * channel string that matches none of them becomes TrackingChannelGTalk.
     */
    public static TrackingChannel parseChannel(String channel) {

        return MessageUtils.isFacebook(channel) ? TrackingChannelFacebook :
                MessageUtils.isGoogleVoice(channel) ? TrackingChannelGVoice :
                        MessageUtils.isTktnSip(channel) ? TrackingChannelTktnSip :
                                TrackingChannelGTalk;
    }
}
