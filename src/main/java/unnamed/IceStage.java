/*
 * Gathering stages in order; Stopped is set only by IceAgent.stop.
 */
package unnamed;

enum IceStage
{
    Udp, Stun, Relay, Done, Stopped
}
