/*
 * Names the channels the tracker reports calls and messages for; parseChannel classifies a host
 * string by testing Facebook, then Google Voice, then own-service hosts, defaulting to GTalk.
 */
package unnamed;

public enum TrackingChannel {

    TrackingChannelGVoice,
    TrackingChannelGTalk,
    TrackingChannelFacebook,
    TrackingChannelTktnSip;

    public static TrackingChannel parseChannel(String channel) {

        return ActivityThemer.isFacebookHost(channel) ? TrackingChannelFacebook :
                ActivityThemer.isVoiceGoogleHost(channel) ? TrackingChannelGVoice :
                        ActivityThemer.isOwnServiceHost(channel) ? TrackingChannelTktnSip :
                                TrackingChannelGTalk;
    }
}
