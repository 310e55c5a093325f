/*
 * States a call session moves through, from no call through offering and reachability checks to
 * connected and terminated.
 */
package unnamed;

public enum CallState2 {
    None,
    OfferedToMe,
    Answering,
    SentOutboundRequest,
    IamOffering,
    Connected,
    ReachabilityCheckForInbound,
    ReachabilityCheckForOutboud,
    Terminated
}
